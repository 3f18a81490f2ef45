precision mediump float;
varying vec4 col;

void main() {
    gl_FragColor = col;
}
