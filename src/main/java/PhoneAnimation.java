/*
 * Plays frame animations stored as flat tables of node ranges and layer records, and draws them
 * with MIDP Graphics. loadAnimation fills the string tables, the nodeStarts/nodeEnds ranges, the
 * per-frame delays and flags, and the layer records from one resource stream. loadImages decodes
 * the images those layers refer to from a packed resource. A caller gets a draw descriptor of 16
 * shorts from newDrawDesc, then calls drawAndAdvance, drawFrameAt or drawFrame once per tick; each
 * call draws every layer of the current frame and steps the descriptor's tick, frame and loop
 * counters. Ranges nest three deep: a node lists page entries, a page lists frame entries, and a
 * frame lists layer indices.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cylalio.mobile.AnimationHost;

public final class PhoneAnimation {
    /**
     * Shared by every instance. While it is true, advanceFrame returns at once without touching
     * any counter, so descriptors keep being drawn on the same frame.
     */
    public static boolean paused = false;

    AnimationHost host;
    /**
     * Entry i covers indices nodeStarts[i]..nodeEnds[i], inclusive. For node and page entries
     * those indices are further entries; for frame entries they index layers.
     */
    short[] nodeStarts;
    short[] nodeEnds;
    /**
     * Index of the first frame entry of page 0 of node 0, set when the node tables load.
     * advanceFrame subtracts it from a frame entry to index frameDelays.
     */
    int frameBase;
    /**
     * Layer records, indexed by the ranges of frame entries; a slot is null when its stored size
     * was zero. Word 0 packs the draw mode in its low 10 bits and a split index in its upper 6
     * bits; both are read through getLayerValue.
     */
    short[][] layers;
    /**
     * Number of ticks each frame stays on screen, one byte per frame entry counted from frameBase.
     */
    byte[] frameDelays;
    byte[] frameFlags;
    /**
     * Decoded images, indexed by the image numbers in layer records; loadImages fills and releases
     * the slots.
     */
    Image[] images;
    /**
     * Tables of text lines loaded from the animation file. String layers pick a table by index and
     * draw a range of its rows.
     */
    String[][] stringTables;
    /**
     * Region set with setClip before each layer and each tile, because the drawing helpers only
     * narrow the clip with clipRect.
     */
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;

    public PhoneAnimation(AnimationHost aHost) {
        this.clipX = 0;
        this.clipY = 0;
        // The default region is 240 by 320 pixels from the origin until setClip replaces it.
        this.clipWidth = 240;
        this.clipHeight = 320;
        host = aHost;
    }

    // Change Animation Desc Page; direction 65535 keeps the current direction
    public final boolean changeDrawDescPage(short[] drawDesc, int page, int direction, int frameStart, int frameEnd, int loopCount) {
        // check page
        short node = drawDesc[3];

        // Valid pages run from 0 to nodeEnds[node]-nodeStarts[node], inclusive. Slot 3 must
        // already hold the node. On a false return, the slots written before the failing check
        // keep their new values. Example: nodeStarts[node]=10 with page 2 makes slot 6 entry 12;
        // if nodeStarts[12]=40 and nodeEnds[12]=45, the page has frame offsets 0 to 5.
        if (page < 0 || page > (nodeEnds[node] - nodeStarts[node])) {
            System.out.println("ERROR: In JavaPhoneAnimation.ChangeDrawDescPage -> iPage Out of Range("
                              + (nodeEnds[node] - nodeStarts[node]) + ") iNode=" + node + "iPage=" + page);
            return false;
        }
        drawDesc[4] = (short) page;
        drawDesc[6] = (short) (nodeStarts[node] + page);

        // 65535 does not fit in a short, so it can act as the keep value; passing -1 instead
        // really sets direction -1.
        if (direction != 65535) {
            drawDesc[12] = (short) direction;  // loop type bits 1 and 2, sign is the direction, 0 stops
        }

        // Switching pages clears the tick and done counters, so the first frame gets its full
        // delay.
        drawDesc[11] = 0;   // Mini Frames
        drawDesc[13] = 0;   // Done count frame
        drawDesc[15] = (short) loopCount;   // Max loop      

        // A negative start means the first frame; a negative end, handled below, means the last
        // frame of the page.
        if (frameStart < 0) {
            frameStart = 0;
        }
        if (frameStart > (nodeEnds[drawDesc[6]] - nodeStarts[drawDesc[6]])) {
            System.out.println("ERROR: In JavaPhoneAnimation.NewDrawDesc iMinFrame=" + frameStart + " Out of range");
            return false;
        }

        if (frameEnd < 0) {
            frameEnd = nodeEnds[drawDesc[6]] - nodeStarts[drawDesc[6]];
        }

        // check frame
        if (frameEnd < frameStart || frameEnd > (nodeEnds[drawDesc[6]] - nodeStarts[drawDesc[6]])) {
            System.out.println("ERROR: In JavaPhoneAnimation.NewDrawDesc iMaxFrame=" + frameEnd + " Out of range");
            return false;
        }

        // Playback starts at frameStart when moving forward or stopped, and at frameEnd when
        // moving backward. Continuing the example with frameStart 1, frameEnd -1 and direction 1:
        // the end becomes 5, slots 9 and 10 become 41 and 45, and slot 8 starts at 41.
        if (drawDesc[12] >= 0) {
            drawDesc[5] = (short) frameStart;   // Frame Offset
        } else {
            drawDesc[5] = (short) frameEnd;   // Frame Offset
        }

        // Slots 9, 10 and 8 hold absolute frame entry indices, the form that advanceFrame compares
        // and drawNodeRange draws.
        drawDesc[9] = (short) (frameStart + nodeStarts[drawDesc[6]]);  // 9.Start frame - 10.End frame
        drawDesc[10] = (short) (frameEnd + nodeStarts[drawDesc[6]]);
        drawDesc[8] = (short) ((int) nodeStarts[drawDesc[6]] + drawDesc[5]);
        // Resetting the loop counter to zero clears any earlier -1 finished marker, so
        // advanceFrame runs again.
        drawDesc[14] = 0;   // LoopNum
        return true;
    }

    //! Advance a frame in a drawdesc. ret: true if there is more anim
    private boolean advanceFrame(short[] drawDesc) {
        // Returns true while the descriptor is still animating. Slot 13 counts every unpaused call
        // and is capped at 32767 so the short does not wrap.
        if (paused) return false;
        if (drawDesc[13] < 32767) {
            drawDesc[13]++;
        }
        // A negative loop counter marks a play-once run that reached its end; the frame no longer
        // moves.
        if (drawDesc[14] < 0) {
            return false;
        }
        // A frame with delay d stays for d calls. With d=3 the tick goes to 1 and 2 while waiting,
        // and at 3 the frame advances and the tick resets. Delays of 0 or 1 advance on every call.
        drawDesc[11]++; // Mini frames +1
        if (frameDelays[drawDesc[8] - this.frameBase] > drawDesc[11]) {
            // Keep waiting
            return true;
        }
        drawDesc[11] = 0;    // Mini Frames = 0
        // Direction bits set the loop kind: odd values play once and stop at the end, bit 2 wraps
        // to the start frame, and values with neither bit, such as 4, bounce. Each kind keeps its
        // bits when negated (-1, -2, -4), so reversing direction never changes the loop kind.
        if (drawDesc[12] > 0) {   // LoopType ++
            // aFrameNext = aFrame + 1
            drawDesc[8]++;
            if (drawDesc[8] > drawDesc[10]) {
                if ((drawDesc[12] & 1) != 0) {
                    drawDesc[8] = drawDesc[10];
                    drawDesc[14] = -1;
                    return false;
                } else if ((drawDesc[12] & 2) != 0) {
                    // A wrap adds 2 to the loop counter, so counter>>1 counts whole cycles. A
                    // bounce reaches the same scale with its two turns of 1 each.
                    drawDesc[8] = drawDesc[9];
                    if (drawDesc[14] < 32767) {
                        drawDesc[14] += 2;
                    }
                } else {
                    // Set direction Other Direction
                    drawDesc[12] = (short) -drawDesc[12];
                    // aFrame = aFrame + iDirection
                    drawDesc[8] = (short) (drawDesc[10] - 1);
                    // A bounce steps back to the frame before the end, so the end frame is not
                    // shown twice; on a one-frame range it clamps to the start.
                    if (drawDesc[8] < drawDesc[9]) {
                        drawDesc[8] = drawDesc[9];
                    }
                    // Each bounce turn adds 1, so a full back-and-forth adds 2.
                    if (drawDesc[14] < 32767) {
                        drawDesc[14]++;
                    }
                }
            }
            return true;
        } else {
            // This mirrors the forward case. Past the start frame, play-once clamps and finishes,
            // wrap jumps to the end frame, and bounce turns forward from the frame after the
            // start.
            if (drawDesc[12] < 0) { // LoopType --
                drawDesc[8]--;
                if (drawDesc[8] < drawDesc[9]) {
                    if ((drawDesc[12] & 1) != 0) {
                        drawDesc[8] = drawDesc[9];
                        drawDesc[14] = -1;
                        return false;
                    } else if ((drawDesc[12] & 2) != 0) {
                        drawDesc[8] = drawDesc[10];
                        if (drawDesc[14] < 32767) {
                            drawDesc[14] += 2;
                        }
                    } else {
                        drawDesc[12] = (short) -drawDesc[12];
                        drawDesc[8] = (short) (drawDesc[9] + 1);
                        if (drawDesc[8] > drawDesc[10]) {
                            drawDesc[8] = drawDesc[10];
                        }
                        if (drawDesc[14] < 32767) {
                            drawDesc[14]++;
                        }
                    }
                }
                return true;
            } else {
                // if Stop, returns false
                drawDesc[14] = -1;
                // Direction 0 means stopped. The loop counter is marked -1, so later calls return
                // false before counting ticks.
                return false;
            }
        }
    }

    // 1.iOffsetX 2.iOffsetY 3.iNodeIndex 4.iPage 5.iFrameOffset
    // 6.iNode 7.iLastFrame 8.iFrame 9.Start iFrame 10.End iFrame 11.Mini Frames(Tick)
    // 12.LoopType!! 13.Done count (iFinishCount) 14.LoopNum (iDoneLoopCount)
    // 15.Maxloop (iLoopCount)

    //! Draw all layers of a node on screen
    private void drawNodeRange(Graphics g, short[] drawDesc, int iOffsetX, int iOffsetY, int iNode) {
        // Iterates the layer indices of frame entry iNode. It passes on the layer's position
        // within the frame, not its global index, and that position reaches host.drawNodeLayer.
        for (int i = nodeStarts[iNode]; i <= nodeEnds[iNode]; i++) {
            drawLayer(g, drawDesc, i - nodeStarts[iNode], iOffsetX, iOffsetY,
                    layers[i]);
        }
    }

    //! Draw a drawdesc on screen at its current drawing position
    public final void drawAndAdvance(Graphics g, short[] drawDesc) {
        // Draws at the descriptor's own offset (slots 1 and 2), records the drawn frame entry in
        // slot 7, then advances. The next call shows the following frame once its delay is over.
        drawNodeRange(g, drawDesc, drawDesc[1], drawDesc[2],
                drawDesc[8]);
        drawDesc[7] = drawDesc[8];
        advanceFrame(drawDesc);
    }

    //! Draw a drawdesc at its position plus the offsets, then advance it
    public final void drawFrameAt(Graphics g, short[] drawDesc,
            			  int iOffsetX, int iOffsetY) {
        // Same as drawAndAdvance, but the extra offset is added to slots 1 and 2 for this draw
        // only; the stored position is unchanged.
        drawNodeRange(g, drawDesc, drawDesc[1] + iOffsetX, drawDesc[2]
                + iOffsetY, drawDesc[8]);
        drawDesc[7] = drawDesc[8];
        advanceFrame(drawDesc);
    }
    //! Optionally draw a drawdesc at its position plus the offsets, optionally advance it
    public final void drawFrame(
            Graphics g, 
            short[] drawDesc,
            int iOffsetX, 
            int iOffsetY, 
            boolean bDraw,
            boolean bNoAdvance) {
        
        // With bDraw false nothing is drawn and slot 7 keeps the last drawn frame. The animation
        // still advances unless bNoAdvance is set, so timing stays in step while the animation is
        // hidden.
        if ( bDraw ) {
            drawNodeRange(g, drawDesc, drawDesc[1] + iOffsetX, drawDesc[2] + iOffsetY,
                    drawDesc[8]);
            drawDesc[7] = drawDesc[8];
        }
        if ( !bNoAdvance )
            advanceFrame(drawDesc);
    }
    
    //! Draw frame iFrame of sub node iSubIndex of node iNode at iOffsetX,iOffsetY
    public final void drawNodeByIndex(Graphics g, short[] drawDesc,
                                      int iOffsetX, int iOffsetY,
			              int iNode, int iSubIndex, int iFrame) {
	 short node;
	 // Two lookups turn node and page into the base of a frame entry. iFrame is then added as an
	 // offset without a range check, and slot 3 of drawDesc is not consulted.
	 node = nodeStarts[ nodeStarts[ iNode ] + iSubIndex ];
         drawNodeRange(g, drawDesc, iOffsetX, iOffsetY, (node+iFrame));
    }
    
    // Fill Rect Left-Right
    private static void fillColumnGradient(Graphics g, int iX, int iY, int iW, int iH,
                                    int iStartRed, int iStartGreen, int iStartBlue,
                                    int iStepRed, int iStepGreen, int iStepBlue, int iRectWidth) {
        // Draws vertical bands iRectWidth pixels wide from left to right, changing each channel by
        // its step after every band. Channels are not clamped, and MIDP setColor throws
        // IllegalArgumentException when one leaves 0..255, so start plus steps times bands must
        // stay in range. iRectWidth must be positive or the loop never ends.
        if (g == null) {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawFillLRColorRect Graphics is null");
            return;
        }
     	// clipRect only narrows the current clip, so the last band is cut at the right edge. The
     	// narrowed clip remains after return, and drawLayer resets it with setClip before the next
     	// layer.
     	g.clipRect(iX,iY,iW,iH);
     	int iWidth;
     	for ( iWidth=iX;iWidth<iX+iW;iWidth+=iRectWidth ) {
	     g.setColor(iStartRed,iStartGreen,iStartBlue);
	     g.fillRect( iWidth, iY, iRectWidth, iH );
	     iStartRed += iStepRed;
	     iStartGreen += iStepGreen;
	     iStartBlue += iStepBlue;
     }
    }

    //! Draw a solid color rectangle with \p iColor = 0x00RRGGBB
    public static void drawFillRect(Graphics g, int iX, int iY, int iW, int iH, int iColor) {
        if (g == null) {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawFillRect Graphics is null");
            return;
        }
        // setColor(int) takes the low 24 bits as red, green and blue.
        g.setColor(iColor);
        g.fillRect( iX, iY, iW, iH );
    }

    // Fill Rect Top-Bottom
    private static void fillRowGradient(Graphics g, int iX, int iY, int iW, int iH,
    			    int iStartRed, int iStartGreen, int iStartBlue,
    			    int iStepRed, int iStepGreen, int iStepBlue, int iRectWidth) {
        if (g == null) {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawFillUDColorRect Graphics is null");
            return;
        }
     	// Uses the same band scheme as fillColumnGradient, turned to horizontal bands of height
     	// iRectWidth from top to bottom. Example: start red 32, step 10, height 30 and band 10
     	// fill three rows with red 32, 42 and 52.
     	g.clipRect(iX,iY,iW,iH);
     	int iHeight;
     	for ( iHeight=iY;iHeight<iY+iH;iHeight+=iRectWidth ) {
     	    g.setColor(iStartRed,iStartGreen,iStartBlue);
     	    g.fillRect( iX, iHeight, iW, iRectWidth );
     	    iStartRed += iStepRed;
     	    iStartGreen += iStepGreen;
     	    iStartBlue += iStepBlue;
     	}
    }

    private static void drawHorizonGradientLines(Graphics g, int iX, int iY, int iW, int iH,
    			    int iStartRed, int iStartGreen, int iStartBlue,
    			    int iStepRed, int iStepGreen, int iStepBlue, int iRectWidth) {
     	if (g == null) {
            	System.out.println("ERROR: In JavaPhoneAnimation.DrawHorizonColorRect Graphics is null");
            	return;
     	}
     	g.clipRect(iX,iY,iW,iH);
     	int iHeight;
     	int iX2 = iX + iW;
     	// Only one line is drawn per band, at the top row of each iRectWidth step. Bands wider
     	// than 1 leave gaps that show what was underneath.
     	for ( iHeight=iY;iHeight<iY+iH;iHeight+=iRectWidth ) {
     	    g.setColor(iStartRed,iStartGreen,iStartBlue);
     	    g.drawLine                 ( iX, iHeight, iX2, iHeight );
     	    iStartRed += iStepRed;
     	    iStartGreen += iStepGreen;
     	    iStartBlue += iStepBlue;
     	}
   }

    private static void drawHorizonRect(Graphics g, int iX, int iY, int iW, int iH,
    			    int iColor, int iRectWidth) {
     	if (g == null) {
            	System.out.println("ERROR: In JavaPhoneAnimation.DrawHorizonRect Graphics is null");
            	return;
     	}
     	g.clipRect(iX,iY,iW,iH);
     	int iHeight;
     	int iX2 = iX + iW;
     	g.setColor(iColor);
     	// Draws rows one pixel high every iRectWidth pixels in a single color; the clip set above
     	// keeps each row inside the rectangle.
     	for ( iHeight=iY;iHeight<iY+iH;iHeight+=iRectWidth ) {
	     g.fillRect( iX, iHeight, iX2, 1 );
     	}
   }


    private static void drawNodeRect(Graphics g, int iX, int iY, int iW, int iH,
    			    int iColor) {
    	if (g == null) {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawNodeRect Graphics is null");
            return;
       }
    	g.setColor(iColor);
    	g.clipRect(iX,iY,iW,iH);
    	int i,j;
    	// Hatches the rectangle with 45-degree lines two pixels apart, each running down and right
    	// by iH. Starting iH to the left of iX lets lines cross the lower-left corner; the clip
    	// cuts off everything outside the rectangle.
    	for ( i=iX-iH,j=iX+iW+iH;i<j;i+=2 )
    	    g.drawLine(i, iY, i + iH, iY + iH );
    }

    private static void drawVerticalGradientLines(Graphics g, int iX, int iY, int iW, int iH,
    			    int iStartRed, int iStartGreen, int iStartBlue,
    			    int iStepRed, int iStepGreen, int iStepBlue, int iRectWidth) {
           	if (g == null) {
            		System.out.println("ERROR: In JavaPhoneAnimation.DrawVerticalColorRect Graphics is null");
            		return;
       		}
       		g.clipRect(iX, iY, iW, iH);
       		int iY2 = iY + iH;
       		int iX2 = iX + iW;
       		int iWidth;
       		// Draws a column one pixel wide at the left edge of each band, each band one color
       		// step further; the clip confines each column to the rectangle.
       		for (iWidth=iX; iWidth<iX2; iWidth+=iRectWidth) {
       			g.setColor(iStartRed,iStartGreen,iStartBlue);
       			g.fillRect( iWidth, iY, 1, iY2 );
       			iStartRed   += iStepRed;
       			iStartGreen += iStepGreen;
       			iStartBlue  += iStepBlue;
       		}
    }

    private static void drawVerticalRect(Graphics g, int iX, int iY, int iW, int iH,
    			    int iColor, int iRectWidth) {
           	if (g == null) {
            		System.out.println("ERROR: In JavaPhoneAnimation.DrawVerticalRect Graphics is null");
            		return;
       		}
       		g.clipRect(iX, iY, iW, iH);
       		int iY2 = iY + iH;
       		int iX2 = iX + iW;
       		int iWidth;
       		g.setColor(iColor);
       		// Draws vertical lines one pixel wide every iRectWidth pixels in a single color.
       		for (iWidth=iX; iWidth<iX2; iWidth+=iRectWidth) {
       			g.drawLine( iWidth, iY, iWidth, iY2 );
       		}
    }


    /**
     * Draws an effect in iTextColor and then the string in iColor on top. The low 3 bits of
     * iRoundType pick a direction from Format, and bit 8 doubles the step. The high nibble picks
     * the style: 0x00 a trail of copies, 0x10 the trail drawn twice, one x-unit apart, and 0x20 a
     * four-way outline. Other style values draw only the main string. Nothing is drawn for a null
     * Graphics or string.
     */
    public final void drawStringEffect(Graphics g, String sString, 
                                  int iX, int iY, 
                                  int iRoundType, int iRoundWidth, 
                                  int iColor, int iTextColor, int iDataFormat) {
        if (g == null) return;
        if (sString == null) return;
        // Unit offsets for the eight directions, indexed by iRoundType & 7.
        int[][] Format = { { 1, 1 } /*右下*/, { 0, 1 } /*下方*/,
                    { -1, 1 } /*左下*/, { -1, 0 } /*左*/,
                    { -1, -1 } /*左上*/, { 0, -1 } /*上*/, { 1, -1 } /*右上*/, { 1, 0 } /*右*/ };
        int[] Metrics = host.getTextMetrics();
        // The host's text metrics set the y position: entry 4 is subtracted here, entry 3 is
        // halved for vertical centering, and drawStringRows steps lines by entry 7.
        int YGap = iY - Metrics[4];
        // YAnchor
        if ((iDataFormat & Graphics.VCENTER) != 0) { // Align Middle
            iDataFormat ^= Graphics.VCENTER;
            YGap -= Metrics[3] >> 1;
            iDataFormat |= Graphics.TOP;
        }
        // Horizontal centering is likewise turned into a LEFT anchor, using the current font's
        // width of the string.
        if ((iDataFormat & Graphics.HCENTER) != 0) { // Align Center
            iDataFormat ^= Graphics.HCENTER;
            iX -= (g.getFont().stringWidth(sString) >> 1) + 1;
            iDataFormat |= Graphics.LEFT;
        }
        int iRoundTypeX = Format[iRoundType & 0x07][0];
        int iRoundTypeY = Format[iRoundType & 0x07][1];
        int iOldRoundTypeX = iRoundTypeX;
        if ((iRoundType & 8) != 0) {
            iRoundTypeX <<= 1;
            iRoundTypeY <<= 1;
        }
        // The trail starts iRoundWidth steps out and moves one step closer on each pass, giving
        // iRoundWidth copies. Example: type 0x01 (down) with width 2 draws copies 2 and 1 pixels
        // below; type 0x09 doubles these to 4 and 2.
        int iX1 = iRoundWidth * iRoundTypeX;
        int iY1 = iRoundWidth * iRoundTypeY;
        int iWidth = iRoundWidth;
        g.setColor(iTextColor);
        while (iWidth > 0) {
            if ((iRoundType & 0xf0) == 0) {
                g.drawString(sString, iX + iX1, YGap + iY1, iDataFormat); // 普通式
            } else if ((iRoundType & 0xf0) == 0x10) {
                g.drawString(sString, iX + iX1, YGap + iY1, iDataFormat); // 粗糙式
                g.drawString(sString, iX + iX1 + iOldRoundTypeX, YGap + iY1, iDataFormat);
            } else if ((iRoundType & 0xf0) == 0x20) {
                // The outline style draws four copies, at -x, -y, +x and +y of the current offset.
                // When a direction component is zero, two of those copies sit on the main
                // position.
                g.drawString(sString, iX - iX1, YGap, iDataFormat);
                g.drawString(sString, iX, YGap - iY1, iDataFormat);
                g.drawString(sString, iX + iX1, YGap, iDataFormat);
                g.drawString(sString, iX, YGap + iY1, iDataFormat);
            }
            iWidth--;
            iX1 -= iRoundTypeX;
            iY1 -= iRoundTypeY;
        }
        // The main text is drawn last so it covers the effect copies.
        g.setColor(iColor);
        g.drawString(sString, iX, YGap, iDataFormat);
    }

    // Aligns the lines inside an iR x iM box, then draws them
    public final void drawStringLines(Graphics g, String[] sString, 
                                      int iX, int iY, 
                                      int iR, int iM, 
                                      int iBeginLine, int iLineCount, 
                                      int iRoundType, int iRoundWidth, 
                                      int iColor, int iTextColor, int iDataFormat) {
        // Moves the anchor to a point of the iR by iM box: RIGHT to its right edge, HCENTER to its
        // middle, BOTTOM to its bottom, VCENTER to its middle. drawStringRows then shifts the
        // block of lines relative to that point.
        if ((iDataFormat & Graphics.RIGHT) != 0) {
            iX += iR;
        }
        if ((iDataFormat & Graphics.HCENTER) != 0) {
            iX += iR >> 1;
        }
        if ((iDataFormat & Graphics.BOTTOM) != 0) {
            iY += iM;
        }
        if ((iDataFormat & Graphics.VCENTER) != 0) {
            iY += iM >> 1;
        }
        drawStringRows(g, sString, iX, iY, iBeginLine, iLineCount, 
                       iRoundType, iRoundWidth, iColor, iTextColor, iDataFormat);
    }
    
    // Draws iLineCount lines starting at iBeginLine (all lines if iLineCount <= 0)
    private void drawStringRows(Graphics g, String[] sString, 
                                int iX, int iY, 
                                int iBeginLine, int iLineCount, 
                                int iRoundType, int iRoundWidth, 
                                int iColor, int iTextColor,
                                int iDataFormat){
        if (g == null) return;
        if (sString == null) return;
        int[] Metrics = host.getTextMetrics();
        // A count of zero or less means every line. The loop below still stops at the end of the
        // array when iBeginLine is above zero.
        if (iLineCount <= 0) {
            iLineCount = sString.length;
        }
        int iMaxLine = iBeginLine + iLineCount;
        // With BOTTOM, the whole block moves up by its height and the anchor switches to TOP; the
        // XOR clears BOTTOM and sets TOP when TOP was clear. Example: with the box bottom at
        // y=100, three lines of height 20 start at 40, 60 and 80.
        if ((iDataFormat & Graphics.BOTTOM) != 0) {
            iY -= iLineCount * Metrics[7];
            iDataFormat ^= Graphics.BOTTOM | Graphics.TOP;
        }
        // For VCENTER, the first line moves up by half the distance to the last line;
        // drawStringEffect then centers each line on its own row.
        if ((iDataFormat & Graphics.VCENTER) != 0) {
            iY -= ((iLineCount - 1) * Metrics[7]) >> 1;
        }
        // Draws one line per row, metric 7 apart.
        for (int iLine = iBeginLine; iLine < iMaxLine && iLine < sString.length; iLine++) {
            drawStringEffect(g, sString[iLine], iX, iY, iRoundType, iRoundWidth, iColor, iTextColor, iDataFormat);
            iY += Metrics[7];
        }
    }
    
    /**
     * Builds a 16-short descriptor for iNodeIndex and starts it on iPage through
     * changeDrawDescPage. Returns null if the node index is outside nodeEnds or any page or frame
     * check fails. Slot 7 starts at -1, meaning no frame has been drawn yet; slot 0 is left at
     * zero.
     */
    public final short[] newDrawDesc(int iOffsetX, int iOffsetY, int iNodeIndex, int iPage, int iDirection, int iFrameStart, int iFrameEnd, int iLoopCount) {
        short[] DrawDesc = new short[16];
        DrawDesc[1] = (short) iOffsetX;
        DrawDesc[2] = (short) iOffsetY;
        DrawDesc[3] = (short) iNodeIndex;
        DrawDesc[7] = -1;
        if (iNodeIndex < 0 || iNodeIndex >= nodeEnds.length) {
                       System.out.println("ERROR: In JavaPhoneAnimation.NewDrawDesc -> iNode Out of Range iNode="
                                          + iNodeIndex);
                       return null;
        }
        if (!changeDrawDescPage(DrawDesc, iPage, iDirection, iFrameStart, iFrameEnd, iLoopCount)) {
                         return null;
        }
        return DrawDesc;
    }
    

    /**
     * Reports that a descriptor is done when it is stopped (direction 0), when a play-once run has
     * reached its end (loop counter -1), or when the completed cycles (loop counter >> 1) reach
     * the maximum in slot 15. A maximum of 0 or less loops forever. Example: a wrap with maximum 3
     * is done after its third wrap (counter 6), and a bounce after six turns. advanceFrame does
     * not stop at the maximum, so callers check here.
     */
    public static boolean isNodeDone(short[] DrawDesc) {
        if (DrawDesc[12] == 0) {
	        return true;
        }
        else if ((DrawDesc[12] & 1) != 0) {
            	if (DrawDesc[14] < 0)
                	return true;
            	    return false;
        } else if (DrawDesc[15] > 0) {
        	if ((DrawDesc[14] >> 1) >= DrawDesc[15]) {
		return true;
        	}
        	return false;    
    	}
    	return false;   
    }

    /**
     * Draws one layer record at the given offset, chosen by its draw mode (getLayerValue index 0).
     * Modes 1 and 2 cut and tile image regions. Modes 3, 5, 16, 17 and 21 hand their values to the
     * host. Modes 4 and 20 draw rows from a string table. Modes 6 to 13 draw fills, gradients and
     * hatching, and only when g is not null.
     */
    private void drawLayer(Graphics g, short[] DrawDesc, int iFrame, int iOffsetX, int iOffsetY, short[] Layer) {
        int iLayerDrawMode;
        short iImage, iX, iY, iW, iH, iSCLIPWIDTH, iSCLIPHEIGHT, iTRANS, iDRAW2;
	    if ( Layer == null )
	        return;
	    // A header of exactly 1024 makes the whole record a link to layers[Layer[1]], which is
	    // drawn in its place.
	    if ( Layer[0] == 1024 ) {
    	        drawLayer(g, DrawDesc, iFrame, iOffsetX, iOffsetY, layers[Layer[1]]);
        	    return;
        }
        // Resets the clip to the stored region, because the helpers below only narrow it with
        // clipRect and the previous layer's narrowing would otherwise remain.
        if ( g != null )
	        g.setClip(clipX, clipY, clipWidth, clipHeight);
    	if ( (iLayerDrawMode=getLayerValue(Layer, 0)) == 1 ) {
    	        iImage = getLayerValue(Layer,1);
        	    // Mode 1 values: image, x, y, source x, source y, width, height.
        	    drawImageClipped(g, iOffsetX+getLayerValue(Layer,2),iOffsetY+getLayerValue(Layer,3),iImage,getLayerValue(Layer,4),getLayerValue(Layer,5),getLayerValue(Layer,6),getLayerValue(Layer,7));
	    } else if ( iLayerDrawMode == 2 ) {
	        iImage = getLayerValue(Layer,1);
    	        // Mode 2 values: image, x, y, source cell x and y, cell width and height, columns,
    	        // rows.
    	        drawTiledImage(g,  	iOffsetX+getLayerValue(Layer,2),
				            	iOffsetY+getLayerValue(Layer,3),iImage,
      				            getLayerValue(Layer,4),getLayerValue(Layer,5),getLayerValue(Layer,6),getLayerValue(Layer,7),getLayerValue(Layer,8),getLayerValue(Layer,9));
    	} else if ( iLayerDrawMode == 3 ) {
                iImage         = getLayerValue(Layer,1);
	    	    iX             = getLayerValue(Layer,2);
                iY		       = getLayerValue(Layer,3);
                iW 	           = getLayerValue(Layer,4);
                iH             = getLayerValue(Layer,5);
                iSCLIPWIDTH    = getLayerValue(Layer,6);
                iSCLIPHEIGHT   = getLayerValue(Layer,7);
	    	    iTRANS         = getLayerValue(Layer,8);
        	    if (g == null)
        	        return;
        	    if (images[iImage] == null) {
	        	    System.out.println("ERROR: In JavaPhoneAnimation.DrawLayer iLayerDrawMode="+ iLayerDrawMode +" iImage=" + iImage + " is null");
	        	    return;
            }
		    // Mode 3 passes the image, the offset position, the size and values 6 to 8 to the host
		    // unchanged.
		    host.drawImageRegion(g, images[iImage],iOffsetX+iX,iOffsetY+iY,iW,iH,iSCLIPWIDTH,iSCLIPHEIGHT,iTRANS);
        } else if ( iLayerDrawMode == 16 ) {
            iImage  = getLayerValue(Layer,1);
		    iX     = getLayerValue(Layer,2);
		    iDRAW2 = getLayerValue(Layer,3);
		    // Modes 16 and 17 split their packed last value into its low and high bytes for the
		    // host.
		    host.drawNodeLayer(g,DrawDesc,iFrame,iOffsetX,iOffsetY,iImage,iX,(byte)(iDRAW2&0xFF),(byte)((iDRAW2>>8)&0xFF));
        } else if ( iLayerDrawMode == 17 ) {
              iImage        = getLayerValue(Layer,1);
 	      iX           = getLayerValue(Layer,2);
 	      iY           = getLayerValue(Layer,3);
 	      iW           = getLayerValue(Layer,4);
 	      iDRAW2      = getLayerValue(Layer,5);
	      host.drawRectLayer(g,iOffsetX,iOffsetY,iImage,iX,iY,iW,(byte)(iDRAW2&0xFF),(byte)((iDRAW2>>8)&0xFF));
        } else if ( iLayerDrawMode == 18 ) {
                iImage = getLayerValue(Layer,1);
                iX     = getLayerValue(Layer,2);
        } else if ( iLayerDrawMode == 19 ) {
                iImage    = getLayerValue(Layer,1);
        	    iX        = getLayerValue(Layer,2);
        } else if ( iLayerDrawMode == 4 ) {   // String
            iImage        	   = getLayerValue(Layer,1);
            iX           	   = getLayerValue(Layer,2);
            iY           	   = getLayerValue(Layer,3);
            iW             	   = getLayerValue(Layer,4);
            iH             	   = getLayerValue(Layer,5);
            iSCLIPWIDTH    	   = getLayerValue(Layer,6);
            iSCLIPHEIGHT  	   = getLayerValue(Layer,7);
            iTRANS        	   = getLayerValue(Layer,8);
            iDRAW2         	   = getLayerValue(Layer,9);
            int iColor            = getLayerValue(Layer,10);
            // Each color is a 24-bit 0xRRGGBB built from two words: value 8 (or 9) gives the upper
            // 16 bits and one byte of value 10 gives the lowest. Example: value 8 = 0x1234 and
            // value 10 = 0xAB56 give iColor1 = 0x123456 and iColor2 = (value 9 << 8) + 0xAB.
            int iColor1     = (iTRANS<<8)+(iColor&0xFF);
            int iColor2     = (iDRAW2<<8)+((iColor&0xFF00)>>8);

            // Values 4 to 7 go to drawStringRows as the first line, the line count, the effect
            // type and the effect width, anchored top-left. A table index past the end ends the
            // layer, and a missing table set draws nothing.
            if ( stringTables != null ) {
                if ( iImage >= stringTables.length ) return;
		        drawStringRows(g,stringTables[iImage],iOffsetX+iX,iOffsetY+iY,iW,iH,iSCLIPWIDTH,iSCLIPHEIGHT,iColor1,iColor2,Graphics.TOP | Graphics.LEFT );
    		}
        } else if ( iLayerDrawMode == 20 ) {   // String
            iImage     	   	= getLayerValue(Layer,1);
		    iX          	= getLayerValue(Layer,2);
		    iY           	= getLayerValue(Layer,3);
		    iW            	= getLayerValue(Layer,4);
            iH              = getLayerValue(Layer,5);
            iSCLIPWIDTH     = getLayerValue(Layer,6);
		    iSCLIPHEIGHT   	= getLayerValue(Layer,7);
            iTRANS          = getLayerValue(Layer,8);
            iDRAW2          = getLayerValue(Layer,9);
            int         iColor      = getLayerValue(Layer,10);
        	int         iColor1     = (iTRANS<<8)+(iColor&0xFF);
			int         iColor2     = (iDRAW2<<8)+((iColor&0xFF00)>>8);
			// Mode 20 matches mode 4 but reads the text anchor from value 11, after value 8 has
			// been used for the color.
			iTRANS         		= getLayerValue(Layer,11);
			if ( stringTables != null ) {
				if ( iImage >= stringTables.length ) return;
				drawStringRows(g,stringTables[iImage],iOffsetX+iX,iOffsetY+iY,iW,iH,iSCLIPWIDTH,iSCLIPHEIGHT,iColor1,iColor2,iTRANS );
			}
    	} else if ( iLayerDrawMode == 5 ) {   // string lines drawn by the host
		    iImage        	= getLayerValue(Layer,1);
		    iX            	= getLayerValue(Layer,2);
		    iY            	= getLayerValue(Layer,3);
		    iW             	= getLayerValue(Layer,4);
			iH        	    = getLayerValue(Layer,5);
			iSCLIPWIDTH    	= getLayerValue(Layer,6);
			iSCLIPHEIGHT   	= getLayerValue(Layer,7);
            iTRANS        	= getLayerValue(Layer,8);
            iDRAW2       	= getLayerValue(Layer,9);
            int     iColor      	= getLayerValue(Layer,10);
            int     iColor1      	= (iTRANS<<8)+(iColor&0xFF);
            int     iColor2     	= (iDRAW2<<8)+((iColor&0xFF00)>>8);
            iTRANS         		= getLayerValue(Layer,11);
			// Mode 5 passes the same values to the host with a fixed top-left anchor and value 11
			// as an extra argument. Mode 21 takes its anchor from value 11 and adds value 12.
			host.drawStringLayer(g,iImage,DrawDesc,iOffsetX,iOffsetY,iX,iY,iW,iH,iSCLIPWIDTH,iSCLIPHEIGHT,iColor1,iColor2,Graphics.TOP | Graphics.LEFT,iTRANS );
        } else if ( iLayerDrawMode == 21 ) {   // string lines drawn by the host
			iImage        	= getLayerValue(Layer,1);
			iX         		= getLayerValue(Layer,2);
			iY          	= getLayerValue(Layer,3);
			iW           	= getLayerValue(Layer,4);
			iH       	    = getLayerValue(Layer,5);
			iSCLIPWIDTH   	= getLayerValue(Layer,6);
			iSCLIPHEIGHT   	= getLayerValue(Layer,7);
            iTRANS        	= getLayerValue(Layer,8);
            iDRAW2       	= getLayerValue(Layer,9);
            int         iColor      	= getLayerValue(Layer,10);
        	int         iColor1     	= (iTRANS<<8)+(iColor&0xFF);
			int         iColor2     	= (iDRAW2<<8)+((iColor&0xFF00)>>8);
			iTRANS         		= getLayerValue(Layer,11);
        	iDRAW2         		= getLayerValue(Layer,12);
			host.drawStringLayer(g,iImage,DrawDesc,iOffsetX,iOffsetY,iX,iY,iW,iH,iSCLIPWIDTH,iSCLIPHEIGHT,iColor1,iColor2,iTRANS,iDRAW2);
        } else if ( g != null && iLayerDrawMode==6 ) { //FillRect
		    // Mode 6 values: x, y, width, height, then the color as value 5 shifted left by 8 plus
		    // value 6, so value 5 holds the upper 16 bits.
		    drawFillRect(g,iOffsetX+getLayerValue(Layer,1),iOffsetY+getLayerValue(Layer,2),getLayerValue(Layer,3),getLayerValue(Layer,4),(getLayerValue(Layer,5)<<8)+getLayerValue(Layer,6));
    	} else if ( g != null && iLayerDrawMode==7 ) { //FillColorRectUD
	    	        iImage = getLayerValue(Layer,1);
	        	    iX = getLayerValue(Layer,2);
    		        iY = getLayerValue(Layer,3);
	    	        iW = getLayerValue(Layer,4);
	        	    iH = getLayerValue(Layer,5);
	    	        iSCLIPWIDTH = getLayerValue(Layer,6);
	        	    iSCLIPHEIGHT = getLayerValue(Layer,7);
        		    // Gradient modes 7, 8, 11 and 13 keep x, y, width and height in values 1 to 4,
        		    // and one word per channel in values 5 to 7. The low byte of each word is the
        		    // start level and the high byte a signed step. Example: a red word of 0xF650
        		    // starts at 80 and changes by -10 per band. Value 8 is the band width.
        		    fillRowGradient(g,iOffsetX+iImage ,iOffsetY+iX,iY,iW,iH&0xFF,iSCLIPWIDTH&0xFF,iSCLIPHEIGHT&0xFF,(byte)((iH>>8)&0xFF),(byte)((iSCLIPWIDTH>>8)&0xFF),(byte)((iSCLIPHEIGHT>>8)&0xFF),getLayerValue(Layer,8));

        } else if ( g != null && iLayerDrawMode == 8 ) { //FillColorRectLR
		    iImage = getLayerValue(Layer,1);
        	    iX = getLayerValue(Layer,2);
	            iY = getLayerValue(Layer,3);
        	    iW = getLayerValue(Layer,4);
		        iH = getLayerValue(Layer,5);
    		    iSCLIPWIDTH = getLayerValue(Layer,6);
	            iSCLIPHEIGHT = getLayerValue(Layer,7);
        	    fillColumnGradient(g,iOffsetX+iImage,iOffsetY+iX,iY,iW,iH&0xFF,iSCLIPWIDTH&0xFF,iSCLIPHEIGHT&0xFF,(byte)((iH>>8)&0xFF),(byte)((iSCLIPWIDTH>>8)&0xFF),(byte)((iSCLIPHEIGHT>>8)&0xFF),getLayerValue(Layer,8));
        } else if ( g != null && iLayerDrawMode ==9) { //DrawNodeRect
		    drawNodeRect(g,iOffsetX+getLayerValue(Layer,1),iOffsetY+getLayerValue(Layer,2),getLayerValue(Layer,3),getLayerValue(Layer,4),(getLayerValue(Layer,5)<<8)+getLayerValue(Layer,6));
        } else if ( g != null && iLayerDrawMode ==10) { //DrawHorizonRect
		    drawHorizonRect(g,iOffsetX+getLayerValue(Layer,1),iOffsetY+getLayerValue(Layer,2),getLayerValue(Layer,3),getLayerValue(Layer,4),(getLayerValue(Layer,5)<<8)+getLayerValue(Layer,6),getLayerValue(Layer,7));
        } else if ( g != null && iLayerDrawMode ==11) { //DrawHorizonColorRect
		    iImage = getLayerValue(Layer,1);
        	    iX = getLayerValue(Layer,2);
	            iY = getLayerValue(Layer,3);
        	    iW = getLayerValue(Layer,4);
		        iH = getLayerValue(Layer,5);
    		    iSCLIPWIDTH = getLayerValue(Layer,6);
	            iSCLIPHEIGHT = getLayerValue(Layer,7);
        		drawHorizonGradientLines(g,iOffsetX+iImage,iOffsetY+iX,iY,iW,iH&0xFF,iSCLIPWIDTH&0xFF,iSCLIPHEIGHT&0xFF,(byte)((iH>>8)&0xFF),(byte)((iSCLIPWIDTH>>8)&0xFF),(byte)((iSCLIPHEIGHT>>8)&0xFF),getLayerValue(Layer,8));
	    
	    
        } else if ( g != null && iLayerDrawMode ==12) { //DrawVerticalRect
		    drawVerticalRect(g,iOffsetX+getLayerValue(Layer,1),iOffsetY+getLayerValue(Layer,2),getLayerValue(Layer,3),getLayerValue(Layer,4),(getLayerValue(Layer,5)<<8)+getLayerValue(Layer,6),getLayerValue(Layer,7));
        } else if ( g != null && iLayerDrawMode ==13) { //DrawVerticalColorRect
		    iImage = getLayerValue(Layer,1);
	        iX = getLayerValue(Layer,2);
	        iY = getLayerValue(Layer,3);
	        iW = getLayerValue(Layer,4);
		    iH = getLayerValue(Layer,5);
		    iSCLIPWIDTH = getLayerValue(Layer,6);
    	    iSCLIPHEIGHT = getLayerValue(Layer,7);
        	drawVerticalGradientLines(g,iOffsetX+iImage,iOffsetY+iX,iY,iW,iH&0xFF,iSCLIPWIDTH&0xFF,iSCLIPHEIGHT&0xFF,(byte)((iH>>8)&0xFF),(byte)((iSCLIPWIDTH>>8)&0xFF),(byte)((iSCLIPHEIGHT>>8)&0xFF),getLayerValue(Layer,8));
	    
        }
    }

    /**
     * Draws the same source cell of one image into a grid of cells, left to right and then top to
     * bottom.
     */
    private void drawTiledImage(Graphics g, int iX, int iY, int iImage, int iClipX, int iClipY, int iCellW, int iCellH, int iCols, int iRows) {
        if (!isImageReady(iImage)) return;
        if (g == null) return;
        int iX2 = iX;
        for (int iRow = 0; iRow < iRows; iRow++) {
            int iX3 = iX2;
            for (int iCol = 0; iCol < iCols; iCol++) {
                 // Each cell needs a fresh clip. clipRect only intersects, so without a reset to
                 // the stored region the first cell's clip would hide the second.
                 g.setClip(clipX, clipY, clipWidth, clipHeight);
                 g.clipRect(iX3, iY, iCellW, iCellH);
                 // Offsetting the image by the source corner makes the cell window show the region
                 // that starts at (iClipX, iClipY).
                 g.drawImage(images[iImage], iX3 - iClipX, iY - iClipY, Graphics.TOP | Graphics.LEFT);
                 iX3 += iCellW;
            }
            iY += iCellH;
       	}
    }


    private void drawImageClipped(Graphics g, int iX, int iY, int iImage, int iClipX, int iClipY, int iW, int iH) {
        if (!isImageReady(iImage)) return;
        if (g == null) return;
        // Limits drawing to the iW by iH window at (iX, iY) and shifts the image so that its pixel
        // (iClipX, iClipY) lands on the window's corner.
        g.clipRect(iX, iY, iW, iH);
        g.drawImage(images[iImage], iX - iClipX, iY - iClipY, Graphics.TOP | Graphics.LEFT);
    }

    // Get Result by Bit way
    public final short getLayerValue(short[] Layer, int iIndex)  {
    	 // Reads value iIndex of a layer. Index 0 returns only the low 10 bits of word 0, the draw
    	 // mode. When the upper 6 bits give a split index s other than zero, indices at or past s
    	 // are read from layers[Layer[s]] at the same index, following that layer's own header.
    	 // Example: for Layer {3073, 5, 10, 7}, 3073 is mode 1 with s = 3; index 2 gives 10 and
    	 // index 4 is read from layers[7]. A null layer or an index past the end gives 0 with a
    	 // message.
    	 short Result = 0;
         if (Layer == null) {
             	 System.out.println("ERROR: In JavaPhoneAnimation.GetLayerData Layer is null");
                 return 0; // ignore some error
             }
             // A header of exactly 1024 (mode 0, split 1) is treated as a link for every index,
             // including index 0.
             if (Layer[0] == 1024) {
                 return getLayerValue(layers[Layer[1]], iIndex);
             }; // LinkID
             if (iIndex == 0) {
                // Get Value
                 return (short) (Layer[0] & 0x03FF);
             }
             if ((Result = (short) ((Layer[0] & 0xFC00) >> 10)) != 0) {
                 if (iIndex >= Result) {
                     return getLayerValue(layers[Layer[ (int) Result]], iIndex);
                 }
             }
             if (Layer.length > iIndex) {
             	return Layer[iIndex];
             } else {
             	System.out.println("ERROR: In JavaPhoneAnimation.GetLayerData iIndex out of range, iIndex = " + iIndex);
             	for (int j = 0; j < Layer.length; j++) {
             		System.out.println("\tLayer[" + j + "] = " + Layer[j]);
             	}
            	}
            	return 0;
    }

    
    
    //! Get layer data from a node
    public final short[] getLayer(int node, int page, int frame, int layer) {
             // Walks from node to page entry and from page to frame entry, then adds the layer
             // offset to that frame's first layer index; no ranges are checked.
             return layers[nodeStarts[nodeStarts[nodeStarts[node] + page] + frame] + layer];
    }

    //! Gets the layer count of a frame of a node
    public final int getLayerCount(int node, int page, int frame) {
	    	int iEntry = nodeStarts[nodeStarts[node] + page] + frame;
	    	// The range is inclusive, hence the +1.
	    	return (nodeEnds[iEntry] - nodeStarts[iEntry] + 1);
    }

    // LoadAnimationFile
    public final boolean loadAnimation(String sFileName) {
        // Reads a sectioned resource: a short section count, then for each section a one-byte id
        // and its data. Id 2: a short table count, then for each table a short row count and that
        // many UTF strings. Id 3: a short count and the node starts, then a short count and the
        // node ends. Ids 4 and 5: a short count and that many delay or flag bytes. Id 6: a short
        // layer count, then for each layer a short size and that many shorts. Any other id
        // consumes only its byte.
        boolean Result;
        System.out.println("INFO : JavaPhoneAnimation Start Load Ani File");
        Result = false;
        InputStream fInput = this.getClass().getResourceAsStream( sFileName );
        DataInputStream dInput = null;
        long lTime = 0;
        int iSleepTime = 25;
        int iSleepRate = 100;
        // Any exception, including the end of the stream, ends the load with false; sections read
        // before it stay in the fields.
        try {
            dInput       = new DataInputStream( fInput );
            short iCount = dInput.readShort();
            while ( iCount > 0 ) {
                byte rFunction = dInput.readByte();
                    System.out.println("INFO : JavaPhoneAnimation Read Function " + rFunction);

                // The 25 ms sleep after each section id, and every 100 ms during layer loading,
                // gives other threads time during a long load.
                try {
                	Thread.sleep(iSleepTime);
            	}
            	catch (Exception e) {
            	};
            	
                if (rFunction == 2) {
                    // Read String
                    short mSize = dInput.readShort();
		            stringTables = new String[mSize][];
        		    for ( int i=0;i<mSize;i ++ ) {
		    	        short rSize = dInput.readShort();
		    	        stringTables[i] = new String[rSize];
		    	        for ( int j = 0;j<rSize;j++ ) {
		    	    	    stringTables[i][j] = dInput.readUTF();
		    	        }
		            }
	            }
	    	    if (rFunction == 3) {
        		    // Read Node Information
                   short mSize = dInput.readShort();
        		   nodeStarts = new short[mSize];
               	for (int i=0;i<mSize;i++) {
	    		           nodeStarts[i] = dInput.readShort();
    	    		   }
                    mSize = dInput.readShort();
                    this.nodeEnds = new short[mSize];
                    for (int i = 0; i < mSize; i++) {
                        nodeEnds[i] = dInput.readShort();
                    }
                	// Derived from the node tables as soon as both exist; advanceFrame subtracts
                	// it from frame entries to index frameDelays.
                	frameBase = nodeStarts[nodeStarts[0]];
	    	    }
	    	    if (rFunction == 4) {
        		    // Read frame delays
                    short mSize = dInput.readShort();
        		    frameDelays = new byte[mSize];
                    dInput.readFully(frameDelays);
                }
                if (rFunction == 5) {
        		    // Read frame flags
                    short mSize = dInput.readShort();
        		    frameFlags = new byte[mSize];
                    dInput.readFully(frameFlags);
                }
                if (rFunction == 6) {
                    // Read Data Information
                    short iCount1 = dInput.readShort();
                    System.out.println("INFO : JPA Starting Load Layer Data for "+iCount1);
                    layers = new short[iCount1][];
                    lTime = System.currentTimeMillis() + (long)iSleepRate;
                    for (int i = 0; i < iCount1; i++) {
                        short mSize = dInput.readShort(); // 0 for Empty
                        // A size of 0 or less leaves the slot null, and drawLayer skips such a
                        // layer.
                        if (mSize > 0) {
                            layers[i] = new short[mSize];
                            for (int j = 0; j < mSize; j++) {
                                layers[i][j] = dInput.readShort();
                            }
                        }
                        if ( lTime < System.currentTimeMillis() ){
                            try {
                                Thread.sleep( iSleepTime );
                            }
                            catch (Exception e) {
                            };
                            lTime = System.currentTimeMillis() + (long)iSleepRate;
                        }
                    }
                }
                iCount -= 1;
                }
                // Reached only when every section was read.
                Result = true;
            } catch (Exception e) {
            	System.out.println("ERROR: In JavaPhoneAnimation.LoadAni -> LoadAni File FileName = " + sFileName + " " + e.toString());
            }
                finally {
                       // A missing resource gives a null stream; the exceptions this causes,
                       // including the one from close, are caught.
                       try
                        {
                                  fInput.close();
                        }
                        catch ( Exception e ) {
                        }
		    }



           if (Result) System.out.println("INFO: JavaPhoneAnimation.LoadAni " + sFileName + " Success" );
            return Result;
    }

    /**
     * True only for an index inside the image array whose slot holds an image; the null-array and
     * out-of-range cases also print a message.
     */
    private boolean isImageReady(int iIndex)  {
    	if ( images == null ) {
    		System.out.println("m_Image == null") ;
    		return false;
			}
		if ( iIndex < 0 || iIndex >= images.length ) {
			System.out.println( "iIndex out of m_Image Range(" + images.length + ") iIndex=" + iIndex );
			return false;
			}
		if ( images[iIndex] == null )  return false;
		return true;
    }

    //! Loads the images selected by imgMask from /png/png0.png
    public final boolean loadImages( byte[] imgMask ) {        
    		// Loads the images that imgMask selects (an entry above 0 means wanted) from a pack:
    		// one byte with the image count, then for each image an unsigned short size and its
    		// encoded bytes. A first pass finds the highest wanted image that is still missing and
    		// releases loaded images the mask does not select. A second pass reads the pack up to
    		// that image, decoding wanted entries and skipping the rest. A null mask means every
    		// image.
    		boolean Result;
    		Result = true;
            int iLastImage = -1;
            // A mask longer than the existing array is refused, because the array is never resized
            // here.
            if ( imgMask != null && images != null && imgMask.length > images.length ) {
            	System.out.println("ERROR: LoadImages, imgMask.length=" + imgMask.length + " > m_Image.length=" + images.length);
            	return false;
            }
            if ( imgMask != null || images != null ) {
                int i = 0;
            	// The loop ends at the mask length when there is no array yet, and otherwise at
            	// the array length. Entries past a shorter mask count as not wanted and are
            	// released.
            	while (
            		(imgMask == null || images != null || i < imgMask.length) &&
	            		(images == null || i < images.length)
    	        ) {
                	if ( (imgMask == null || (i < imgMask.length && imgMask[i] > 0)) && (images == null || images[i] == null) ) {
                		iLastImage = i;
                    }
                    if (images != null && imgMask != null &&
                    	(i >= imgMask.length || imgMask[i] == 0)
                    )
                    	images[i] = null;
                    i++;
                }
            } else {
            	// MAX LOAD
                iLastImage = 1000;
            }
            System.out.println("INFO: Last load image index=" + iLastImage);
            // Requests a collection so the memory of the images released above can be reclaimed
            // before new ones are decoded.
            System.gc();
			// -1 means no wanted image is missing, so the pack is not opened.
			if (iLastImage == -1 && images != null) {
				// Do nothing
				System.out.println("Do not need load any image");
				return true;
			}
            InputStream fInput = null;
            DataInputStream dInput = null;
            // iTemp: index of the next image stored in the file
            int iTemp = 0;
	    	int iImage = 0;
	    	long lTime = 0;
            int iSleepTime = 25;
            int iSleepRate = 100;
            try {
                fInput = this.getClass().getResourceAsStream("/png/png0.png");
                    System.out.println("INFO: JPA open a png file");
                if( fInput!=null ){
                    dInput = new DataInputStream(fInput);
                    byte rFile=dInput.readByte();
                    // The array is sized from the pack's count only on the first load; later calls
                    // reuse the existing array.
                    if (images == null) images = new Image[rFile];
                    lTime = System.currentTimeMillis() + (long)iSleepRate;
                    while ( true ) {
                        // move on to the next image that still has to be loaded
                        if (images[iImage] != null || ( imgMask != null && iImage < imgMask.length && imgMask[iImage]<=0 )) {
                            iImage += 1;
                            if (iImage < rFile) continue;
                        }
                        // Stops once every wanted image up to iLastImage is loaded, without
                        // reading the rest of the pack.
                        if (iImage >= rFile || iImage > iLastImage) break;
                        if ( lTime < System.currentTimeMillis() ){
                            try {
                                Thread.sleep( iSleepTime );
                            }
                            catch (Exception e) {
                            };
                            lTime = System.currentTimeMillis() + (long)iSleepRate;
                        }
                        // iTemp is the pack entry about to be read. Entries before iImage are read
                        // and dropped, because the pack can only be read in order. Example: mask
                        // {1,0,1} on an empty array decodes entry 0, skips entry 1, decodes entry
                        // 2 and then stops.
                        int pSize = (int)dInput.readShort() & 0xFFFF;
	    		        if ( iTemp == iImage ) {
	                        System.out.print( "preload image=" + iImage + " size="+pSize );
				            byte[] pResult = new byte[ pSize ];
	                        dInput.readFully( pResult,0,pSize );
	    		            // Image.createImage decodes the entry's bytes into an immutable image.
	    		            images[iImage] = Image.createImage(pResult, 0, pSize);
                        	System.out.println( " ok" );
				        } else {
				        	dInput.readFully(new byte[pSize]); // Skip
				        	System.out.println( "INFO: JPA skip image " + iTemp + " " + pSize + " bytes" );
				        }
				        iTemp++;
    			    }
                }
            } catch (Exception e) {
                // Any read or decode failure returns false; images decoded before it stay in the
                // array.
                System.out.println("ERROR: In JavaPhoneAnimation.LoadImages -> iImgIndex = " + iTemp + " Fail");
            	Result = false;
            } finally {
                try {
                    if (fInput != null) fInput.close();
                } catch (Exception ex) {
                }
            }

            if (Result) System.out.println("JavaPhoneAnimation.LoadImages Success");
            System.out.print("INFO: JPA exist image is ");
            // Prints every filled slot, so the log shows which images are loaded after this call.
            for ( int i = 0 ; i < images.length ; i++ ) {
            	if (images[i] != null)
            		System.out.print(i + " ");
            }
            System.out.println("");
            return Result;
    }

    /**
     * Replaces the region that every later layer and tile draw starts from; it reaches a Graphics
     * only at the next draw.
     */
    public final void setClip(int x, int y, int w, int h) {
            clipX = x;
            clipY = y;
            clipWidth = w;
            clipHeight = h;
    }

	/**
	 * Like newDrawDesc, but adds iTud shorts after the 16 used here; this class never reads or
	 * writes those extra slots. iNode is not checked against nodeEnds before changeDrawDescPage
	 * uses it.
	 */
	public final short[] newDrawDescSized(int iOffsetX, int iOffsetY, int iNode,
			int iPage, int iDirection, int iFrameStart, int iFrameEnd,
			int iLoopCount, int iTud) {
		short[] DrawDesc = new short[16 + iTud];
        DrawDesc[1] = (short) iOffsetX;
        DrawDesc[2] = (short) iOffsetY;
        DrawDesc[3] = (short) iNode;
        DrawDesc[7] = -1;
        if (!changeDrawDescPage(DrawDesc, iPage, iDirection, iFrameStart, iFrameEnd, iLoopCount)) {
                         return null;
        }
        return DrawDesc;
	}
}
