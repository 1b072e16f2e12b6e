/*
 * Touch gesture states; ScrollCamera adds fling velocity only while its state is NONE.
 */
package jp.co.cymevan.library;

enum GestureState
{
    NONE, ONE_POINT, TWO_POINT;
}
