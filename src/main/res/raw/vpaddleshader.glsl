uniform mat4 matrix;
uniform mat4 perspectRotMatrix;
uniform mat4 objRotMatrix;
attribute vec4 posAttr;
attribute vec4 colAttr;
varying vec4 col;

void main() {
    col = colAttr;
    gl_Position = matrix * perspectRotMatrix * objRotMatrix * posAttr;
}
