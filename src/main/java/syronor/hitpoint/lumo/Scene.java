/*
 * Implementations get the list itself with x and y, so they read its state directly instead of
 * being handed cell data.
 */
package syronor.hitpoint.lumo;

/**
 * A scene that draws a whole list type itself: SelectableListMenu hands it the frame before the
 * cells, each cell, and the part drawn after the cells, at the list's position.
 */
public interface Scene
{
	void drawBackground(SelectableListMenu list, int x, int y);

	void drawCell(SelectableListMenu list, int x, int y);

	void drawForeground(SelectableListMenu list, int x, int y);
}
