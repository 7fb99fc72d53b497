/*
 * Holds the map as a grid of tile indices plus a grid of building references, with the tile images
 * cut from one strip. drawScr draws the visible cells offset around the cursor, drawMap draws a
 * one-pixel-per-cell minimap, and load fills the grids from the file that EditorCanvas saves. The
 * constructor sets every tile to 1; load may then cut width and height down to the file's size
 * while the arrays keep their built size.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Level {

	public Image[]tileImages;
	public Image overlayImage;

	public int[][]tiles;
	public int height, width;
	public Structure[][]buildings;


	public String mapName;
    	/**
    	 * The map file is basePath+mapName+".wot".
    	 */
    	public String basePath = "file:///e:/";	
	// Set when the file is there but is refused or ends early.
	public boolean loadFailed;

	public Level(Image tileStrip,String mapName, int width, int height){ 
	this.mapName=mapName;
	
		this.width=width;
		this.height=height;	
		tiles=new int[width][height];
		buildings=new Structure[width][height];
		try{
			overlayImage=Image.createImage("/ferum.png");
			}catch (IOException e){}
		// Tile count is strip width over strip height, and each tile is cut as 20x20 at x=i*20; a
		// 400x20 strip gives 20 tiles.
		int tilesNumber = tileStrip.getWidth()/tileStrip.getHeight();

		tileImages = new Image[tilesNumber];
		for (int i=0;i<tilesNumber;i++) {
			tileImages[i]=Image.createImage(tileStrip,i*20,0,20,20,Sprite.TRANS_NONE);
		} 
		for(int i = 0; i < width; i++)
	         for(int j = 0; j < height; j++)		
				tiles[i][j]=1;	
			
	
	} 

	// draws the visible 20x20 cells, shifted so that cell (poleX, poleY) lies under the cursor
	public final void drawScr(Graphics grx, int cursX, int cursY, int poleX, int poleY) {

		// With poleX=3 and cursX=120, offsetX=60, so cell 3 is drawn at 3*20+60=120, right under
		// the cursor.
		int offsetX = poleX * -20 + cursX;
		int offsetY = poleY * -20 + cursY;

		for(int i = 0; i < width; i++){
	        	 for(int j = 0; j < height; j++){

			int x = i * 20 + offsetX;
			int y = j * 20 + offsetY;

			// Only cells whose top-left corner is on screen are drawn, so a cell partly off the
			// left or top edge is skipped.
			if(x >= 0 && x <= 240 && y >= 0 && y <= 320){

				grx.drawImage(tileImages[tiles[i][j]], x, y, 0);

				if(buildings[i][j]!=null && buildings[i][j].health > 0){
					grx.drawImage(overlayImage, x, y, 0);
				}
			}
			}
		}
	}

	// minimap: one pixel per cell, coloured by tile range, red where a building stands
	public final void drawMap (Graphics grx) {

		for(int i = 0; i < width; i++){
	        	 for(int j = 0; j < height; j++){

		  // Tiles 42..51 match no range and keep the colour left from the previous cell.
		  if(tiles[i][j]>=0 && tiles[i][j]<=32){

				grx.setColor(0,70,0);
		           } 
		  if(tiles[i][j]>=55 && tiles[i][j]<=99){

				grx.setColor(200, 200, 0);
		           }
		  if(tiles[i][j]>=33 && tiles[i][j]<=41){

				grx.setColor(200, 0, 200);
		           }
		  if(tiles[i][j]>=52 && tiles[i][j]<=54){

				grx.setColor(0, 200, 0);
		           }
		  if(tiles[i][j]>=100 && tiles[i][j]<=105){

				grx.setColor(0, 200, 0);
		           }

	
			if(buildings[i][j]!=null){

			grx.setColor(255, 0, 0);
			}
  
	          // Each 41-pixel line is overdrawn by the next column's line, so pixel 198+i ends up
	          // showing cell i and the last column fills the rest of the row.
	          grx.drawLine(i + 198, j + 22+1, i + 198+40, j + 22+1);
 	 
			}	

		}

			grx.setColor(100,100,100);
			grx.drawRect(197,22,42,41); 
	}

	/**
	 * Reads width and height bytes, then tiles and building flags in the same column-major order
	 * as the save.
	 */
	public final void load() throws IOException {

		FileConnection fc2 =null;     

            	DataInputStream data=null;
            	fc2 = (FileConnection) Connector.open(basePath+mapName+".wot", Connector.READ);        
                data = fc2.openDataInputStream();

		try {
                      int w=data.readByte();        
                      int h=data.readByte();        	
                      // A 60x60 file opened into a 40x40 level fails here with w=60>40, and the
                      // catch below sets loadFailed.
                      if(w<0 || h<0 || w>tiles.length || (w>0 && h>tiles[0].length)){
                           throw new IOException("Map size "+w+"x"+h+" does not fit "+tiles.length+"x"+(tiles.length>0?tiles[0].length:0));
                      }
                      // A smaller file shrinks width and height, so drawing and saving cover only
                      // the file's region.
                      width=w;
                      height=h;

	        for(int i = 0; i < width; i++)
                         for(int j = 0; j < height; j++)
                               tiles[i][j]=data.readByte();             

		for(int i = 0; i < width; i++)
                         for(int j = 0; j < height; j++){
				// Only flag 1 adds a building; other values leave the cell as it was.
				if(data.readByte()==1){
					buildings[i][j]= new Structure(100);}
					}


		data.close(); fc2.close();
	
	  }catch (Exception e) {
			
			
                       // Any error, end of file included, lands here; tiles read before it stay in
                       // the grid.
                       System.err.println("Background it t loaded    "+e);
                       loadFailed=true;
                       data.close(); fc2.close();
            	
			}
	}
}
