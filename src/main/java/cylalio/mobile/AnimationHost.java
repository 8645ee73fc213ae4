/*
 * Declares what a drawing host supplies: text metrics, a loader that reads game data from a stream
 * and may throw, and four calls that paint node, rectangle and string layers or an image region
 * onto a given Graphics.
 */
package cylalio.mobile;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* The screen that PhoneAnimation and GameMapManager draw and load through */
public interface AnimationHost
{
	int[] getTextMetrics();

	boolean loadGameData(DataInputStream dis) throws Exception;

	void drawNodeLayer(Graphics g, short[] desc, int frame, int offsetX, int offsetY, int x, int y, int kind, int sub);

	void drawRectLayer(Graphics g, int offsetX, int offsetY, int x, int y, int width, int height, int type, int index);

	void drawStringLayer(Graphics g, int table, short[] desc, int offsetX, int offsetY, int x, int y, int width, int height,
			int roundType, int roundWidth, int color, int textColor, int anchor, int widgetId);

	void drawImageRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int width, int height, int transform);
}
