/*
 * Gives the corners of a regular polygon with m_count corners and radius m_r around the origin.
 * getX(n) and getY(n) return corner n at angle 2π·n/m_count, turned by half a step when shifted;
 * with 6 corners, shifted corner 1 sits at 90°.
 */
package de.miteno.virtuballlib.game.view;

public class Ring {
	
	//create a n'angular ring

	Ring() {
	}
	
	private double alfa(int n) {
		double a = Math.PI * 2 / m_count * n;
		if (m_shifted) {
			a += Math.PI / m_count;
		}
		return a;
	}
	
	private double ssin(int n) {
		return Math.sin(alfa(n));
	}
	
	private double scos(int n) {
		return Math.cos(alfa(n));	
	}

	public double getX(int n) { 
		return scos(n) * m_r; 
	}
	
	public double getY(int n) { 
		return ssin(n) * m_r; 
	}
	
	public void init(int count, double r, boolean shifted) {
		m_count = count;
		m_r = r;
		m_shifted = shifted;
	}
	
	public void setShift() {
		m_shifted = true;
	}
	
	private int m_count = 6;
	private double m_r = 1.0;
	private boolean m_shifted = false;
		
}
