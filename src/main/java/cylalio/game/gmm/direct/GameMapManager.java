/*
 * Loads one stage of a tile map from a binary resource, keeps its byte tile layers, and builds
 * per-layer tables of pixel offsets into the tile-sheet images. It tracks the camera as a pixel
 * offset, a top-left tile and a within-tile scroll remainder, and moveAxis and moveStep keep these
 * three in step. drawMap draws the background and then every layer of the visible tiles. Calls
 * must come in this order: configure sets the owner and cell size, loadStage reads the layers,
 * loadImages checks the images and builds the offsets, and only then do drawing and moving do
 * anything. cellSize and itemTable are static, so all instances share them.
 */
package cylalio.game.gmm.direct;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cylalio.mobile.AnimationHost;

/* Directions: 0 up, 1 down, 2 left, 3 right */
public final class GameMapManager
{
	private AnimationHost owner;

	/**
	 * Set only by loadImages; while false, drawMap and moveStep do nothing.
	 */
	private boolean ready;
	private Image [] images;

	/**
	 * Filled by loadStage; it has room for layerCount plus extraLayers, and only the first
	 * layerCount entries are read from the stream.
	 */
	private byte [][][] layers;//[MapLayerCount][MapGridY][MapGridXCount]
	
	/**
	 * Static and replaced on every load: it is set to null first, then to the first of the stage's
	 * three item tables.
	 */
	public static short[][] itemTable;//序列化数据中用来给游戏作为地图属性索引操作的
	
	private int[] imageIndex;        //图象索引
	private int[] scrollStart = new int[2];
	
	/**
	 * Per layer: tileAt accepts only 0 or 1 here, and only layers with 1 are checked, get offset
	 * tables and are drawn.
	 */
	private byte[] layerFlags;
    /**
     * [layer][tile value - 1] gives the pixel {x, y} of that tile inside the layer's sheet image.
     */
    private int[][][] gridOffsets;
    
    /**
     * Once true, later loadStage calls skip the global block by its size prefix instead of parsing
     * it again.
     */
    private boolean globalLoaded=false;
    
    private boolean loadSucceeded;
    
    /* Used to save current scroll point in each axis */
    private int[] scrollPos = new int[2];
    private int[] tileOffset = new int[2];

    /**
     * -1 means no background image; validateImages, buildOffsets and drawMap skip the background
     * when this is negative.
     */
    private int backgroundIndex = -1;

    /* 每个格子的大小 */
    public static int[] cellSize = new int[2];
    /* 地图库所提供的可见区域的大小 */
    public  int[] viewSize = new int[2];
    /* 地图的阶段数 */
    public  int  stageCount;

    /* 地图的第一个格子序列 */
    public  int[] origin = new int[2];
    /* 需要在游戏中使用的地图图层数量 */
    public  int layerCount;
    /* 在屏幕上可见的格子数量 */
    public  int[] visibleGrids = new int[2];
    /* 当前屏幕左上角的格子序列 */
    public  int[] topLeft = new int[2];
    /* 在游戏中需要显示的左上角的像素 */
    public  int[] offset = new int[2];
    
    /* 地图的像素尺寸 */
    public  int[] mapSize = new int[2];
    public int gridCountX,gridCountY,extraLayers;//地图是由多少个块组成的

	public final void loadImages(Image [] imgs){
		try {
			// Resets the start values, then checks the images against the layer data already read
			// by loadStage; offsets are built only if that check passes.
			scrollStart[0] = 0;
			scrollStart[1] = 0;
			images = imgs;

			ready = validateImages();
			if(ready){
				// 生成图块偏移表
				buildOffsets();
			}
        }
		catch(Exception e){
            System.out.println("GMM FATAL:GMM stage load meet exception ,initialized failure!");
            ready = false;
        }	
	}

    /**
     * dir 0 and 1 move the y axis (index 1), and dir 2 and 3 move the x axis. A step can move
     * topLeft by at most one tile, so callers keep steps under a cell. Example with cellSize 16:
     * scrollPos 10 moved 8 right becomes 18, so topLeft goes up by one and scrollPos becomes 2. A
     * remainder exactly equal to cellSize is left as it is.
     */
    private void scroll(int pixels, int dir){
	     /* Record axis index in array */
		  int axis = (dir == 0 || dir == 1) ? 1 : 0;
		  /* Record direction(left || up => -1 ; right || down => 1) */
          int direction = (dir == 0 || dir == 2) ? -1 : 1;
		  /* Save info */
		  scrollPos[axis] += pixels * direction;
		  /* Judge if have to change tile offset */
		  boolean set_tile = (dir == 0 || dir == 2) ?
			  (scrollPos[axis] < 0) : (scrollPos[axis] > cellSize[axis]);
		
		  /* Set tile offset if need */
		  if (set_tile){
				  topLeft[axis] += direction;
				  /* Set correct scroll position according to direction */
				  if (scrollPos[axis] < 0){
						  scrollPos[axis] += cellSize[axis];
				  }
				  else if(scrollPos[axis] > cellSize[axis]){
						  scrollPos[axis] -= cellSize[axis];
				  }
		  }
	  }


	/**
	 * Reads a short count and then, for each row, a short length followed by that many shorts. A
	 * negative count or length makes array creation throw.
	 */
	private static short[][] readItemTable(DataInputStream in)throws Exception
	{
		short t = in.readShort();
		System.out.println("   Level 2 Item Count ="+t);
		short[][] r = new short[t][];
		for(int i=0; i<t; i++){
			short tt = in.readShort();
			System.out.println("    Level 1 Item Count ="+tt);
			r[i] = new short[tt];
			for(int j=0; j<tt; j++){
				r[i][j] = in.readShort();
			}
		}
		return r;
	}
	
	/**
	 * 读取字符串表
	 */
	public static String[] readStrings(DataInputStream dis) throws IOException
    {
    	short t;
    	// A short count followed by that many modified-UTF-8 strings, in the format of
    	// DataInputStream.readUTF.
    	String[] s=new String[t=dis.readShort()];
    	for(int i=0;i<t;i++){
    		s[i]=dis.readUTF();
        	System.out.println("GMM INFO: String "+i+" of "+t+" readed = "+s[i]);
    	}
        return s;
    }
	
	private boolean validateImages(){
	    if(images == null){
	    	System.out.println("GMM FATAL:GMM Images is null,GMM stage initialized failure!");
	        return false;
	    }
	    boolean result=true;
	    try{
	    	// An imageIndex outside the images array throws here and is caught below, so the
	    	// method returns false instead of failing later while drawing.
	    	for(int i = 0; i < layerCount; i++){
		    	if(layerFlags[i] == 1)
		          result = result && (images[imageIndex[i]] != null);
		    }
	    }
	    catch(Exception e){
	    	System.out.println("GMM FATAL:GMM Images loaded error,Image index out of JPA boundary,GMM stage initialized failure!");
	    	return false;
	    }
	    if(!result){
	    	System.out.println("GMM FATAL:GMM Images loaded error,Image is null,GMM stage initialized failure!");
	    }
	    else{
		    if(backgroundIndex >= images.length){
		    	System.out.println("GMM FATAL:GMM Images loaded error,Background image index out of JPA boundary,GMM stage initialized failure!");
		    	return false;
		    }
		    else if(backgroundIndex >= 0){
		    	if(images[backgroundIndex] == null){
		    		System.out.println("GMM FATAL:GMM Images loaded error,Background image is null,GMM stage initialized failure!");
		    		return false;
		    	}	
		    }
	    }
	    
	    return result ;
	}
	
	/**
	 * A full cell is added when the view is an exact multiple of the cell, and two are added
	 * otherwise, to cover the partly shown tiles at both edges while scrolling. Example: view 176
	 * with cell 16 gives 11 cells, then 12; view 180 gives 11, then 13. A cell size of 0 throws an
	 * ArithmeticException, which is caught.
	 */
	private void computeGrid(){
		 try{
			  visibleGrids[0] = viewSize[0] / cellSize[0];
			  visibleGrids[1] = viewSize[1] / cellSize[1];
			
			  if(cellSize[0] * visibleGrids[0] < viewSize[0]){
					  visibleGrids[0] += 2;
			  }
			  else{
					  visibleGrids[0] += 1;
			  }
			  if(cellSize[1] * visibleGrids[1] < viewSize[1]){
				  visibleGrids[1] += 2;
			  }
			  else{
				  visibleGrids[1] += 1;
			  }
			  tileOffset[0] = 0;
			  tileOffset[1] = 0;
			  /* Initialize scroll position */
			  scrollPos[0] = 0;
			  scrollPos[1] = 0;
			  // Puts the pixel camera on the tile boundary of topLeft, matching the zeroed scroll
			  // remainder.
			  offset[0] = topLeft[0] * cellSize[0];
			  offset[1] = topLeft[1] * cellSize[1];
		 }
		 catch (ArithmeticException e){
			System.out.println("GMM ERROR: GMM gridlen error!");
		}
		catch (Exception e){
			System.out.println("GMM FATAL: GMM create OffScreen error! Please check initialized data! ");
		}
		System.out.println("GMM INFORMATION: GMM create OffScreen Success!");
	}
	
	 /* 绘制背景层的包括用户自定义的图片和图片处理形成的背景 */
	public final void drawMap(final Graphics g, final int drawX, final int drawY){
		if(!ready) return;//如果地图没有初始化完成，什么也不做
		/* Set clip */
		 g.setClip(drawX, drawY, viewSize[0], viewSize[1]);
		 /* Draw image */
		 if(backgroundIndex >= 0){
		 	if(images != null){
		 		if(images[backgroundIndex] != null)
		 			g.drawImage(images[backgroundIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
		 	}
		 }
		 
		 try{ 
			 // The tile grid is shifted left and up by the scroll remainder, since the remainder
			 // is never negative after scroll runs. Any exception ends this frame's tile drawing
			 // and is only logged.
			 drawTiles(g, drawX + (scrollPos[0] > 0 ? -scrollPos[0] : scrollPos[0]), drawY + (scrollPos[1] > 0 ? -scrollPos[1] : scrollPos[1]), topLeft[0], topLeft[1], visibleGrids[0], visibleGrids[1]);
		 }
		 catch(Exception e){
			System.out.println("GMM FALTAL: GMM meet error in method[drawMap]");
		 }
	}
	
    private void drawLayers(Graphics g, int tileX, int tileY, int drawX, int drawY)throws Exception{
        try{
        	for(int i = 0; i < layerCount; i++){
        		// Value 0 is an empty cell and -127 is the out-of-range value from tileAt, so
        		// neither is drawn.
        		if((tileAt(i, tileX, tileY) != 0) && (tileAt(i, tileX, tileY) != -127) && (layerFlags[i] == 1)){
									 // Clipping to one cell and drawing the whole sheet, shifted
									 // by the tile's offset, shows just that tile. Example: tile
									 // value 3 in a sheet with 4 columns of 16-pixel cells has
									 // offset (32,0), so the sheet is drawn at drawX-32.
									 g.setClip(drawX, drawY, cellSize[0], cellSize[1]);
									 if(images[imageIndex[i]] == null){
									 System.out.println("GMM ERROR:You used background png,but the png is not loaded!");
									 return;
									 }
									 g.drawImage(images[imageIndex[i]], drawX - gridOffsets[i][tileAt(i, tileX, tileY) - 1][0], drawY - gridOffsets[i][tileAt(i, tileX, tileY) - 1][1], Graphics.TOP | Graphics.LEFT);
			    }
			}
		}
		catch(ArrayIndexOutOfBoundsException e){
			System.out.println("GMM FALTAL:GMM can't do anything in method [drawMutiLayerGridImage],you initialized map png index counter error!");
		 	// The exception is rethrown so the catch in drawMap stops drawing the rest of the
		 	// frame.
		 	throw e;
		}
		catch(Exception e)
		{
			System.out.println("GMM ERROR:GMM meet an unexpect error in methord drawMutiLayerGridImage()!");
			throw e;
		}
    }
	
    private void drawTiles(Graphics g, int drawX, int drawY, int tileX, int tileY, int tilesX, int tilesY)throws Exception {
        if(tilesX == 0 || tilesY == 0)
			return;
		
		  // Row-major: every layer of a cell is drawn before moving to the next cell, so on each
		  // cell the higher-numbered layers end up on top.
		  for(int y=0; y < tilesY; y++){
			for(int x=0; x < tilesX; x++){
				  drawLayers(g, tileX + x, tileY + y, drawX + x * cellSize[0], drawY + y * cellSize[1]);
			}
		  }	
    }
	
	/**
	 * Returns -127 for any coordinate outside gridCountX by gridCountY, and for a layer whose flag
	 * is neither 0 nor 1.
	 */
	public final byte tileAt(final int layerIndex, final int tileX, final int tileY){
		if(layerIndex < layerCount && tileX < gridCountX && tileY < gridCountY 
				&& tileX > -1 && tileY > -1 && (layerFlags[layerIndex] == 0 || layerFlags[layerIndex] == 1))
			return layers[layerIndex][tileY][tileX];
		return (byte)-127;
	}
    
    /* Configure path manager object */
    public final void configure(final AnimationHost scr, final int x, final int y, final int vWidth, final int vHeight, final int cWidth, final int cHeight,
    		final int extralayers, final int bgIndex, final boolean build){
    	// The owner must be set before the first loadStage, which passes the stream to its
    	// loadGameData.
    	owner=scr;//动画资源库对象
        origin[0] = x;
        origin[1] = y;
        viewSize[0] = vWidth;
        viewSize[1] = vHeight;
        extraLayers = extralayers;
        backgroundIndex = bgIndex;

        /* Save cell size */
        cellSize[0] = cWidth;
        cellSize[1] = cHeight;
        /* Compute visible grid */
        if (build) this.computeGrid();
    }
    
    private boolean buildOffsets(){
        try{
          /* Throws if the background image is missing */
          if(backgroundIndex >= 0){
            // Reading the width throws if the background slot is null, which makes this method
            // return false.
            images[backgroundIndex].getWidth();
            images[backgroundIndex].getHeight();
          }
          gridOffsets = new int[layerCount][][];
          for(int i = 0; i < layerCount; i++){
            if(layerFlags[i] == 1){
              // Example: a 64x32 sheet with 16x16 cells gives 4 columns and 8 entries; entry k=5
              // is (16,16).
              int columns = images[imageIndex[i]].getWidth() / cellSize[0] ;
              int offsetSize = columns * (images[imageIndex[i]].getHeight() / cellSize[1]);
			  gridOffsets[i] = new int[offsetSize][2];
              for(int k = 0; k < offsetSize; k++){
			  	gridOffsets[i][k][0] = (k % columns) * cellSize[0];
                gridOffsets[i][k][1] = (k / columns) * cellSize[1];
              }
            }
          }
          return true;
        }
        catch(Exception e){
          e.printStackTrace();
          return false;
        }
    }
	
	/**
     * Load map of specific stage
     * @param resName: Resource name of the map data
     *        stageIndex: Stage number of map expect to load
     *        subStageIndex: Sub stage number of map expect to load
     * @return boolean
     */
     public final boolean loadStage(String resName,int stageIndex, int subStageIndex){
    	 loadSucceeded = false;
    	 System.out.println("GMM INFO: GameMapManager.LoadStage FileName="+resName+" Stage="+stageIndex);
    	 // A missing resource leads to an exception on the first read, which is caught below, so
    	 // the method returns false.
    	 InputStream is = this.getClass().getResourceAsStream(resName);
         DataInputStream dis = new DataInputStream(is);
         try{
	             int size = dis.readInt();
			// The global block is read only once: an item table that is thrown away, the owner's
			// game data, and a trailing short. Later loads skip the same block using the size read
			// just above.
			if(!globalLoaded){
				System.out.println("GMM INFO: Load SPRITEGLOBALDATA");
				readItemTable(dis);
				System.out.println("GMM INFO: call loadGameData");
				owner.loadGameData(dis);	//	加载游戏所需的数据
				dis.readShort();
				globalLoaded=true;
			}
			else{
				dis.readFully(new byte[size]);
				System.out.println("GMM INFO: Skip Global Data for "+size+" bytes");
			}
			// The old stage data is dropped before the new stage is read, so failing partway
			// leaves those fields null or half filled.
			layers = null;
	        layerFlags = null;
	        imageIndex = null;
			itemTable = null;
            System.gc();
            stageCount = dis.readShort();//地图的阶段数
            System.out.println("GMM INFO: Stage Count ="+stageCount);
            if(stageIndex >= stageCount){
            	System.out.println("GMM WARRING : iStageIndex ="+stageIndex+">= m_iStage="+stageCount);
            }
            else{
	            // Reads stageIndex+1 ints back to back and then skips as many bytes as the last
	            // one gives. For example, stageIndex 0 reads one int and skips that many bytes.
	            do{
	            	size = dis.readInt();
	            }while(--stageIndex >= 0);
	            if(size > 0){
	            	dis.readFully(new byte[size]);
	            }

	            size=dis.readShort();//指定阶段的子阶段的数量
	            System.out.println("GMM INFO: Sub Stage Count Count ="+size);
	            if(subStageIndex >= size) {
	            	System.out.println("GMM ERROR: iSubStageIndex ="+subStageIndex+">= iSubStageCount="+size);
	            }
	            else{
		            // Moves through the sub-stages the same way as the stage loop above, using
		            // subStageIndex+1 ints.
		            do{
		            	size = dis.readInt();
		            }while(--subStageIndex >= 0);
		            if(size > 0){
		            	dis.readFully(new byte[size]);
		            }
					          
		            topLeft[0] = dis.readShort();
		            topLeft[1] = dis.readShort();
		            // setTopLeft resets the pixel offset and scroll remainder from the new
		            // top-left tile, using the cellSize set by configure.
		            setTopLeft(topLeft[0], topLeft[1]);
		            
		            System.out.println("GMM INFO: Stage Left Top Axis is ("+topLeft[0]+","+topLeft[1]+")");
		            
		            layerCount = dis.readShort();//地图图层数
		            gridCountX = dis.readShort();//地图横向的格子数量
		            gridCountY = dis.readShort();//地图纵向的格子数量
			        
			        System.out.println("GMM INFO: LayerCount="+layerCount+" MapGridXCount="+gridCountX+" MapGridYCount="+gridCountY);
			        layers = new byte[layerCount+extraLayers][][];
			        layerFlags = new byte[layerCount];
			        imageIndex = new int[layerCount];
			
		            // Each layer header holds a flag byte, an image index byte, and short column
		            // and row counts, followed by the cells row by row. Each layer's own size is
		            // read here, separately from gridCountX and gridCountY.
		            for(int i = 0; i < layerCount; i++){
						layerFlags[i] = dis.readByte();
			            imageIndex[i] = dis.readByte();
						int columns = dis.readShort();
						int rows = dis.readShort();
				
				        layers[i] = new byte[rows][];
						for(int j = 0; j < rows; j++){
							layers[i][j] = new byte[columns];
				            for(int k = 0; k < columns; k++){
				            	layers[i][j][k] = dis.readByte();
				            }
				        }
				    }
					
					// Only the first of the three tables is kept; the other two are read just to
					// move past them in the stream.
					itemTable = readItemTable(dis);			/*一级数据*/
					readItemTable(dis);			/*二级数据*/
					readItemTable(dis);			/*三级数据*/
					loadSucceeded = true;
	            }
            }
         }
         catch(Exception e){
        	System.out.println("GMM ERROR: "+e.toString());
         }
         finally{
        	 try{
        		 dis.close();
             }
        	 catch(Exception ex){
               System.out.println("GMM ERROR: "+ex.toString());
             }
         }
         System.out.println("GMM INFO: Loading "+(loadSucceeded ? "Success":"Fail"));
         System.gc();
         // Runs even when loading fails, so mapSize then comes from whatever grid counts the
         // fields already held.
         mapSize[0] = gridCountX * cellSize[0];
         mapSize[1] = gridCountY * cellSize[1];
         return loadSucceeded;
     }
    
    /**
     * Move map layers with specific offset
     * @param int pixels: Offset pixel number of map layer to move
     *       int dir: Direction of move
     * @return int: Really move pixel number of map layer
     */
	 public final int moveAxis(int pixels, int dir){
		  /* Change pixels to move when it's too much */
		int max_move = ((dir == 1) ||
						 (dir == 0)) ?
						 cellSize[1] : cellSize[0];
		
		  // Large moves are split into steps of max_move-1 so each scroll call crosses at most one
		  // tile. Example with cell 16 and 40 pixels: steps of 15, 15 and 10. With exactly 16
		  // pixels the loop never runs and a single step of 16 is made.
		  if (pixels >= max_move){
				  int total_move = 0;
		
				  /* Move step by step */
				  while(pixels > max_move){
				  total_move += moveStep(max_move - 1, dir);
						  pixels -= max_move - 1;
				  }
		
				  /* If still left, move the rest */
				  if (pixels > 0){
				  total_move += moveStep(pixels, dir);
				  }
		
				  // The total can be less than requested once a map edge stops the steps.
				  return total_move;
		  }
		
		  return moveStep(pixels, dir);

	 }
    
     /**
      * Move map layers with specific offset
      * @param int offset: Offset pixel number of map layer to move
      *        int dir: Direction of move
      * @return int: Really move pixel number of map layer
      */
     private int moveStep(int offset, final int dir){
    	if(!ready) return 0;
    	
        int axis = (dir == 0 || dir == 1) ? 1 : 0;
        int direction = (dir == 0 || dir == 2) ? -1 : 1;
        // A move is allowed in full only if it stays strictly inside the map; otherwise the camera
        // is clamped to the edge unless it is already there.
        boolean possible = ((dir == 1 || dir == 3) ?
            (this.offset[axis] + viewSize[axis] < mapSize[axis] - offset) :
            (this.offset[axis] > offset));
        boolean arrived = ((dir == 1 || dir == 3) ?
        	(this.offset[axis] + viewSize[axis] == mapSize[axis]) :
        	(this.offset[axis] == 0));

        if(possible){
        	/* Move map scroll */
        	scroll(offset, dir);
        	/* Change absolute offset */
        	this.offset[axis] += direction * offset;
        	/* Return offset moved */
        	return offset;
        }
        else if (!arrived){
        	if (direction == 1){
        		/* record offset moved */
        		int moved_pixels = this.mapSize[axis] - this.offset[axis] - this.viewSize[axis];
        		/* Move to boundary */
        		scroll(moved_pixels, dir);
        		/* Change absolute offset */
        		this.offset[axis] = this.mapSize[axis] - this.viewSize[axis];
        		/* Return offset moved */
        		return moved_pixels;
        	}
        	else if (direction == -1){
        		/* Move to boundary */
        		scroll(this.offset[axis], dir);
        		/* record offset moved */
        		int moved_pixels = this.offset[axis];
        		/* Change absolute offset */
        		this.offset[axis] = 0;
        		/* Return offset moved */
        		return moved_pixels;
        	}
        }

        // Reached when the camera already sits on that edge.
        return 0;
    }
    /**
     * Set map start grid
     */
	public final void setTopLeft(final int x, final int y){
	  topLeft[0] = x;
	  topLeft[1] = y;
	  // Depends on cellSize being set, which makes configure a required first call.
	  offset[0] = topLeft[0] * cellSize[0];
	  offset[1] = topLeft[1] * cellSize[1];
	  scrollPos[0] = 0;
	  scrollPos[1] = 0;
	}
}
