/*
 * Supplies an external paddle position that PaddleModel reads at indexes 0 and 1.
 */
package de.miteno.virtuballlib.game.model;

public interface PaddleUpdater {
	float [] updatePaddle();
}
