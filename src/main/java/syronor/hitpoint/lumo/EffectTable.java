package syronor.hitpoint.lumo;

/**
 * Motion rows for effect chips, picked by the animation number of an effect sequence entry (see
 * EffectManager.update). Alpha is in 0 to 255 units and a scale of 1 is the image's own size.
 */
final class EffectTable {
    /**
     * Extended-motion chips (sequence codes 2000 to 2999), 27 values a row:
     * 0-2 offset x, y, z added to the spawn position; 3-5 velocity x, y, z; 6-8 acceleration
     * x, y, z; 9-11 alpha, its speed and acceleration; 12-14 scale X, speed, acceleration; 15-17
     * scale Y, speed, acceleration; 18-20 rotation x, y, z in degrees; 21-23 their speeds; 24-26
     * their accelerations. A chip ends when alpha falls below -1, a scale leaves -1 to 100, or
     * its 300 ticks are up.
     */
    static final float[][] exMotionTable = {
            //  dx,  dy, dz,   vx,   vy, vz,     ax,    ay, az,  alpha,  dA,    ddA,  sX,    dsX,    ddsX,  sY,    dsY,    ddsY,  rx, ry, rz,  drx, dry,  drz,  ddrx, ddry, ddrz
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255, -12,      0,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 0 fade out in place
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,     0,  30,  -2.2f,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 1 fade in, then out
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255, -10,      0, 0.3f, 0.12f,       0, 0.3f, 0.12f,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 2 zoom in
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255, -10,      0,   2, -0.08f,       0,   2, -0.08f,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 3 shrink
            {    0,   0, 0,    0,   -3, 0,      0, 0.08f, 0,   255,  -8,      0,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 4 rise
            {    0,   0, 0,    0,   -6, 0,      0,  0.5f, 0,   255,  -6,      0,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 5 hop and fall
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255,  -8,      0,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,   0,   15,     0,    0,     0},  // 6 spin
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255,  -7,      0,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,   0,   30,     0,    0, -0.8f},  // 7 spin, slowing
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255,  -8,      0,   1,      0,       0,   1,      0,       0,   0,  0,  0,   12,   0,    0,     0,    0,     0},  // 8 flip about x
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255,  -8,      0,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,  12,    0,     0,    0,     0},  // 9 flip about y
            {    0,   0, 0,    8,    0, 0,  -0.2f,     0, 0,   255,  -8,      0,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 10 slide right
            {    0,   0, 0,   -8,    0, 0,   0.2f,     0, 0,   255,  -8,      0,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 11 slide left
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255,   0,  -1.2f, 0.5f,  0.3f,  -0.02f, 0.5f,  0.3f,  -0.02f,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 12 pop
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255, -10,      0,   1,  0.1f,       0,   1, -0.04f,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 13 stretch wide
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255, -10,      0,   1, -0.04f,      0,   1,  0.1f,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 14 stretch tall
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   200, -10,      0, 0.2f,  0.2f,       0, 0.2f,  0.2f,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 15 ring spreading
            {    0,   0, 0,    2,   -4, 0,      0, 0.15f, 0,   255,  -9,      0, 0.6f,     0,       0, 0.6f,     0,       0,   0,  0,  0,    0,   0,   20,     0,    0,     0},  // 16 sparkle up right
            {    0,   0, 0,   -2,   -4, 0,      0, 0.15f, 0,   255,  -9,      0, 0.6f,     0,       0, 0.6f,     0,       0,   0,  0,  0,    0,   0,  -20,     0,    0,     0},  // 17 sparkle up left
            {    0,   0, 0,    0,   -8, 0,      0,  0.6f, 0,   255,  -5,      0,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 18 toss
            {    0,   0, 0,    0, -0.5f, 0,     0,     0, 0,   255,  -4,      0,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 19 float up
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   128,  -3,      0,   3, 0.02f,       0,   3, 0.02f,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 20 wide glow
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255, -25,      0, 1.5f,     0,       0, 1.5f,     0,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 21 flash
            {    0, -60, 0,    0,    0, 0,      0,     0, 0,     0,  30,  -2.2f,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 22 blink above
            {    0,  60, 0,    0,    0, 0,      0,     0, 0,     0,  30,  -2.2f,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 23 blink below
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255,  -1,      0,   1,      0,       0,   1,      0,       0,   0,  0,  0,    0,   0,    0,     0,    0,     0},  // 24 slow fade
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255,  -8,      0, 0.4f, 0.06f,       0, 0.4f, 0.06f,       0,   0,  0,  0,    0,   0,   10,     0,    0,     0},  // 25 spin and zoom
            {    0,   0, 0,    0,    0, 0,      0,     0, 0,   255,  -8,      0,   1,      0,       0,   1,      0,       0,   0,  0,  0,    8,   6,    4,     0,    0,     0},  // 26 tumble
    };

    /**
     * Normal chips, 9 values a row: 0-2 offset x, y, z added to the spawn position; 3-5 alpha, its
     * speed and acceleration; 6-8 scale, its speed and acceleration. A normal chip ends with its
     * animation.
     */
    static final float[][] chipMotionTable = {
            //  dx,  dy, dz,  alpha,  dA,  ddA,  scale,    dS,  ddS
            {    0,   0, 0,    255,   0,    0,     1,      0,    0},  // 0 as drawn
            {    0,   0, 0,    255, -10,    0,     1,      0,    0},  // 1 fade out
            {    0,   0, 0,      0,  20,    0,     1,      0,    0},  // 2 fade in
            {    0,   0, 0,    255,   0,    0,  0.5f,  0.05f,    0},  // 3 grow
            {    0,   0, 0,    255,   0,    0,  1.5f, -0.04f,    0},  // 4 shrink
            {    0,   0, 0,    255,   0,    0,     2,      0,    0},  // 5 double size
            {    0, -40, 0,    255,   0,    0,     1,      0,    0},  // 6 raised
            {    0,   0, 0,    128,   0,    0,     1,      0,    0},  // 7 half see-through
            {    0,   0, 0,      0,  32,   -2,     1,      0,    0},  // 8 fade in, then out
    };
}
