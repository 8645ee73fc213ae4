/*
 * Base class for game screens: the constructor builds a device font from a metrics array, corrects
 * those metrics against the font's real height, and creates a tile map manager. Subclasses can
 * then read the metrics and draw image regions.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import cylalio.game.gmm.direct.GameMapManager;
import cylalio.mobile.AnimationHost;
import cylalio.mobile.moto.v3.GameSettings;

public abstract class BaseScreen extends GameSettings implements AnimationHost
{
	static final int[] DEFAULT_TEXT_METRICS={0,8,0,12,0,1,12,13};
	/**
	 * createFont reads this by position: 0 is face, 2 is style, 1 is size and 6 is the expected
	 * height. It writes index 3 and index 7 back into this shared static array.
	 */
	static final int[] TEXT_METRICS={0,8,0,12,0,2,14,14};

	/**
	 * Public and static, so every screen shares it; rows differ in length and the last row is
	 * null, so readers must check bounds and null.
	 */
	static public byte[][] imageMasks = {
        {  0,  0,  0,  3,  4,  5,  6,  0,  0,  0,  0,  0,  0,  0,  0,  0, 16, 17,  0,  0,  0, 22},
        {  0,  0,  0,  0,  0,  0,  0,  7,  0,  9,  0,  0,  0, 13, 14,  0, 16, 17,  0,  0,  0, 21,  0, 23, 24},
        {  0,  0,  0,  0,  0,  0,  0,  0,  8,  9,  0, 11,  0, 13, 14, 15, 16, 17,  0,  0,  0, 22},
        {  1,  2,  3,  0,  0,  0,  0,  7,  0,  9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23},
        {  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0, 20},
        null};
    
    int[] textMetrics;
    GameMapManager mapManager;//游戏地图管理器
    Font font;
    boolean active = true;
    
    public BaseScreen(MIDlet midlet){
    	super(midlet);
		// The same array the font edits is then stored as textMetrics, so getTextMetrics returns
		// the corrected height.
		final Font f=createFont(TEXT_METRICS);//创建正确的字体
		setFontAndMetrics(f,TEXT_METRICS);
    	mapManager=new GameMapManager();
    }
    
    private void setFontAndMetrics(Font font,int[] metrics){
		this.font=font;
		textMetrics=metrics;
    }
    
	/*
	 * 创建字体
	 */	
    private static Font createFont(int[] params)
	{
		final Font f=Font.getFont(params[0],params[2],params[1]);//获得字体
		final int fh=f.getHeight();
		if(fh!=params[6]){
			//矫正字体高度
			params[3]=fh;
		}
		// Example with TEXT_METRICS: a font height of 14 keeps index 3 at 12, so index 7 becomes
		// 12+2=14; a height of 16 sets index 3 to 16, so index 7 becomes 18.
		params[7]=params[3]+params[5];
		return f;
	}
    
	public final int[] getTextMetrics()
	{
		if(textMetrics!=null) return textMetrics;
		return DEFAULT_TEXT_METRICS;
	}

	/*
	 * 画图片的一个区域，可带变换
	 */
	public final void drawImageRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int width, int height, int transform)
	{
		g.drawRegion(img, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
