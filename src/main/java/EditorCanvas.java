/*
 * A full-screen tile-map editor: the constructor builds a Level of one of three sizes, can load it
 * from its file, and starts a thread that repaints without pause. paint scrolls the map so the
 * selected cell (poleX, poleY) sits under a fixed cursor, then draws a header with the tile strip
 * and counters, a bottom bar and the minimap. keyPressed changes the chosen tile index, moves the
 * selected cell, writes tiles, toggles buildings and saves the map in the same byte layout that
 * Level.load reads. The level, tile, poleX, poleY and message fields are shared between the key
 * handler and paint.
 */
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EditorCanvas extends Canvas implements Runnable{
  
 
	/**
	 * Same array as level.tileImages, indexed by tile.
	 */
	private Image[] tileImages;
	private Image groundImage;
	/**
	 * Index of the tile to place; keyPressed keeps it within 0..105.
	 */
	private int tile=0;
	
	private Level level;	
	
	/**
	 * Fixed screen position where the selected cell and the preview of the chosen tile are drawn;
	 * nothing changes it.
	 */
	private int cursX=120;
	private int cursY=190;
	
	/**
	 * Selected cell; the arrow keys move it without bounds, and it is clamped into the grid only
	 * when a tile or building is placed, so the view can scroll past the map edges.
	 */
	private int poleX;
	private int poleY;
	
	// The bottom bar tells that the map was not loaded whole, or that the last save failed.
	private String message;

	/**
	 * mode 0 builds a blank map, mode 1 also loads it. razm must be 1, 2 or 3, otherwise level stays
	 * null and reading level.tileImages throws NullPointerException.
	 */
	public EditorCanvas(int mode,String nazv,int razm) {
			
		
		try{groundImage=Image.createImage("/ground.png");
			}catch (IOException e){}	
		
		if (mode==0){
		if(razm==1){
		 level=new Level(groundImage, nazv, 40, 40);}
		if(razm==2){
		level=new Level(groundImage, nazv, 40, 60);}
		if(razm==3){
		level=new Level(groundImage, nazv, 60, 60);}}
		
		if (mode==1){
		if(razm==1){
		 level=new Level(groundImage, nazv, 40, 40);}
		if(razm==2){
		level=new Level(groundImage,nazv, 40, 60);}
		if(razm==3){
		level=new Level(groundImage,nazv,60,60);}
		
		// A missing file is dropped, leaving the blank grid; a refused or short one is told.
		try{
               	level.load();
		}catch (IOException e){}
		if(level.loadFailed){message="Not loaded";}
		}
		
		tileImages=level.tileImages;

		
		// Drives continuous repaints; paint reads the fields that keyPressed changes.
		final Thread animatorThread = new Thread(this);
		animatorThread.start();
		this.setFullScreenMode(true);
		
	}

	public final void paint(Graphics g) {		
	        // Clears the whole 240x320 screen in the current colour before the map is drawn over
	        // it.
	        g.fillRect(0,0,240,320);	
		level.drawScr(g,cursX,cursY,poleX,poleY);        		
		g.setColor(0, 0, 0);
       		g.fillRect(0, 0, 240, 60);
		g.fillRect(0, 305, 240, 15);
		// Shifts the strip left 20 pixels per tile so the chosen tile lands at x=120 inside the
		// red frame; for tile 3 the strip starts at x=60 and its fourth tile begins at 60+60=120.
		g.drawImage(groundImage, 120 - 20*tile, 1, Graphics.TOP | Graphics.LEFT);
        	g.setColor(0, 255, 0);
        	g.drawRect(-1, 0, 241, 21);
		g.drawLine (0,63,240,63);
		g.drawLine (0,304,240,304);
		g.setColor(255, 0, 0);
        	g.drawRect(119, 00, 21, 21);
		g.drawString("Fps:"+FpsCounter.updateFps(), 0, 21, Graphics.LEFT| Graphics.TOP);
		g.drawString("X:"+poleX, 0, 33,Graphics.LEFT| Graphics.TOP);
		g.drawString("Y:"+poleY, 40, 33,Graphics.LEFT| Graphics.TOP);
		g.drawString("Tile:"+tile, 0, 45,Graphics.LEFT| Graphics.TOP);
		g.drawString("Save", 205, 306,Graphics.LEFT| Graphics.TOP);
		if(message!=null){g.drawString(message, 0, 306,Graphics.LEFT| Graphics.TOP);}
		g.drawImage(tileImages[tile], cursX, cursY, Graphics.TOP | Graphics.LEFT);
		g.drawRect(cursX, cursY, 20, 20);
		// Drawn last so the minimap sits over the header.
		level.drawMap(g);

	}

	public final void run() {
	        while (true) {
			try {
			// The 1 ms sleep only yields; the frame rate is set by how fast paint runs.
			repaint(); Thread.sleep(1);
			}catch(Exception e){e.printStackTrace();}

		}		
	
	}
	
	protected final void pointerPressed(int x, int y) { }
	protected final void pointerReleased(int x, int y) { }
    	protected final void pointerDragged(int x, int y) { }
	protected final void keyReleased(int i) { }
	protected final void keyRepeated(int i) { }

    
    	/**
    	 * Keys 1 and 3 step the tile index, raw codes -1 to -4 move the cell up, down, left and
    	 * right, 5 or -5 places the tile, -7 saves and 0 toggles a building.
    	 */
    	protected final void keyPressed(int i) {
		if(i==Canvas.KEY_NUM1){
		tile--;
		if (tile<0){				
		tile=0;}}		

		if(i==Canvas.KEY_NUM3){
		tile++;
		if (tile>=105){				
		tile=105;}}	
	
		if (i==-1){
		 poleY--;}	

		if (i==-2){
		 poleY++;}
		
		if (i==-3){
		 poleX--;}

		if (i==-4){
		 poleX++;}

		if (i==Canvas.KEY_NUM5 || i==-5){
		// Clamping keeps the array index valid; a cell scrolled to poleX=-3 is set to 0 and stays
		// there.
		if(poleX<=0){poleX=0;}
		if(poleX>=level.width-1){poleX=level.width-1;}
		if(poleY<=0){poleY=0;}
		if(poleY>=level.height-1){poleY=level.height-1;}		
		level.tiles[poleX][poleY]=tile;

		}
		// The save key, matching the "Save" label drawn at the bottom right.
		if(i==-7){try{
            		DataOutputStream  ds = null;
            		FileConnection fc = (FileConnection) Connector.open(level.basePath+level.mapName+".wot", Connector.READ_WRITE);
            		try{
            		// Deleting and recreating the file leaves no bytes of a longer earlier map
            		// after the new data.
            		if(fc.exists())
                           fc.delete();
                        fc.create();
            		ds = fc.openDataOutputStream();

			// file layout: width, height, tiles, building flags, then 40 trailing bytes
			ds.writeByte(level.width);
			// writeByte keeps the low 8 bits; sizes up to 60 and tile indices up to 105 fit in a
			// signed byte, so readByte in Level.load gets them back unchanged.
			ds.writeByte(level.height);

  			for (int i1 = 0; i1 < level.width;i1++)
                            for (int j = 0; j < level.height;j++)
				ds.writeByte(level.tiles[i1][j]);

			for (int i1 = 0; i1 < level.width;i1++)
                            for (int j = 0; j < level.height;j++)
				ds.writeByte(level.buildings[i1][j]==null?0:1);

			// These bytes hold 0..39; Level.load stops reading before them.
			for (int i1 = 0; i1 < 40;i1++)
				ds.writeByte(i1);							
            
			}finally{
			// Both streams are closed even when a write throws; the exception still reaches the
			// catch below.
			if(ds!=null){ds.close();} fc.close();}
			// A successful save clears any earlier error shown in the bottom bar.
			message=null;
		              
			}catch (IOException e) {
			message="Not saved";
		      	}

		}
		if(i==Canvas.KEY_NUM0){
		
                         
            		
		if(poleX<=0){poleX=0;}
		if(poleX>=level.width-1){poleX=level.width-1;}
		if(poleY<=0){poleY=0;}
		if(poleY>=level.height-1){poleY=level.height-1;}

		
		// Toggles a building at the clamped cell.
		if(level.buildings[poleX][poleY]==null){
			level.buildings[poleX][poleY]= new Structure(100);
			
			}
		else{
			level.buildings[poleX][poleY]= null;
		}

		}   
	 
	
	}
}
