import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the tile map into the offscreen buffer and the sprites onto a given Graphics. drawnTiles
 * caches the tile id last drawn in each cell so unchanged cells are skipped.
 */
public class MapRenderer
{
	protected Vector sprites = new Vector();
	private Graphics offscreenGraphics;	
	private GameCanvas game;

	//Images
	private Image tileImage = null;
	private Image playerImage = null;
	private Image enemyHunterImage = null;
	private Image enemyDogImage = null;
	private Image enemyWraithImage = null;
	private Image bossImage = null;
	private Image stuffImage = null;
	private Image swordImage = null;
	private Random random = new Random();
	private int drawnTiles[][];
	
	public MapRenderer(GameCanvas _game, Image _offscreenBuffer)
	{
		//Grab the information needed for rendering
		game = _game;
		offscreenGraphics = _offscreenBuffer.getGraphics();			
		
		//Intialize the tiles drawn array
		drawnTiles = new int[12][game.visibleRows];
		for(int j=0; j<12; j++)
		{
			for(int i=0; i<game.visibleRows; i++)
			{
				// -1 matches no tile id, so the first renderTiles call draws every cell.
				drawnTiles[j][i] = -1;
			}
		}
	}
	
/*****************************************************************************************************/	
	protected final void loadImages()
	{
		playerImage = loadImage("player.png");
		stuffImage = loadImage("stuff.png");
		enemyHunterImage = loadImage("enemy_hunter.png");
		enemyDogImage = loadImage("enemy_dog.png");
		enemyWraithImage = loadImage("enemy_wraith.png");
		bossImage = loadImage("boss_jvh.png");
		swordImage = loadImage("sword.png");
	}
	
/*****************************************************************************************************/
	protected final void loadTiles(String imageName)
	{
		tileImage = loadImage(imageName);
	}
	
/*****************************************************************************************************/
	protected final Image loadImage(String imageName)
	{
		imageName = "/" + imageName;
		
		Image tempImage = null;
		int bytes = 0;
		int length = 0;
		int index = 0;
		byte[] buffer = null;	
		
		//Retrieve the length in bytes
		InputStream stream = getClass().getResourceAsStream(imageName);
		// The count includes the final read that returns -1, so the buffer ends up one byte longer
		// than the resource.
		while(index != -1)
		{
			try
			{	
				index = stream.read();
				bytes++;
			}
			catch(Exception e) { index = -1; }
		}
		
		//Close the stream
		try
		{
			stream.close();
		}
		catch(Exception ee) { }		
				
		buffer = new byte[bytes];
		
		try
		{		
			//Now read the file
			stream = getClass().getResourceAsStream(imageName);
			// A read may return fewer bytes than asked, so it repeats until the end of the stream.
			while((index = stream.read(buffer, length, bytes - length)) > 0)
				length += index;
			
			//And close the stream
			stream.close();
			
			// Only the bytes actually read are decoded, not the spare byte. Any failure here is
			// swallowed and null is returned.
			tempImage = Image.createImage(buffer, 0, length);
		}
		catch(Exception e) { }
		
		buffer = null;
		System.gc();
		
		//return new Image
		return tempImage;
	}
	
/*****************************************************************************************************/
	protected final void drawPlayer(Sprite sprite, Graphics _graphics)
	{
		//Store the location of the "flip" coordinate
		int flip = 0;		
		if(sprite.facingLeft == true)
		{
			// Facing left shifts the sheet up 32 pixels, so its second row shows in the clip. For
			// example, y=100 draws the sheet at 68.
			flip -= 32;
		}
		
		// The frame is 32 pixels wide and starts 8 pixels left of sprite.x.
		int xImageCoord = sprite.x - 8;

		//Step 1 - Modify clipping region			
		_graphics.setClip(xImageCoord, sprite.y, 32, 32);
		
		//Step 2 - Draw the sprite
		if(game.batForm == true)
		{
			_graphics.setClip(sprite.x, sprite.y+8, 16, 16);
			// Bat frames are 16 pixels wide, so frame << 4 gives the offset. For example,
			// frame 3 shifts the image a further 48 left.
			_graphics.drawImage(playerImage, (sprite.x-384) - (sprite.frame << 4), sprite.y+8, Graphics.TOP | Graphics.LEFT);
		}
		else if(game.vapourForm == false)
		{		
			if(game.airborne == true)
			{
				_graphics.drawImage(playerImage, (xImageCoord-288) - (sprite.frame << 5), sprite.y+flip, Graphics.TOP | Graphics.LEFT);		
			}
			else
			{
				if(sprite.state == 0)
				{
					// Each frame is a 32-pixel column. For example, frame 2 places the sheet 64
					// left, showing columns 64-95 in the clip.
					_graphics.drawImage(playerImage, xImageCoord - (sprite.frame << 5), sprite.y+flip, Graphics.TOP | Graphics.LEFT);
				}
				else if(sprite.state == 18)
				{
					_graphics.drawImage(playerImage, (xImageCoord-288) - (sprite.frame << 5), sprite.y+flip, Graphics.TOP | Graphics.LEFT);
				}
				else if(sprite.state == 2)
				{
					_graphics.drawImage(playerImage, (xImageCoord-96) - (sprite.frame << 5), sprite.y, Graphics.TOP | Graphics.LEFT);
				}
				else if(sprite.state == 1)
				{
					_graphics.drawImage(playerImage, (xImageCoord-96) - (sprite.frame << 5), sprite.y-32, Graphics.TOP | Graphics.LEFT);
				}
				else if((sprite.state == 6)||
						(sprite.state == 7)||
						(sprite.state == 8))
				{
					_graphics.drawImage(playerImage, (xImageCoord-384) - (sprite.frame << 5), sprite.y-32, Graphics.TOP | Graphics.LEFT);
				}
				else if(sprite.state == 3)
				{
					// The phase picks a fixed column: below 12 uses 256, exactly 12 uses 224, and
					// later phases use 192.
					if(sprite.phase < 12)
					{
						_graphics.drawImage(playerImage, xImageCoord-256, sprite.y+flip, Graphics.TOP | Graphics.LEFT);				
					}
					else if(sprite.phase < 13)
					{
						_graphics.drawImage(playerImage, xImageCoord-224, sprite.y+flip, Graphics.TOP | Graphics.LEFT);				
					}
					else
					{
						_graphics.drawImage(playerImage, xImageCoord-192, sprite.y+flip, Graphics.TOP | Graphics.LEFT);				
					}
				}
				else if(sprite.state == 16)
				{
					_graphics.drawImage(playerImage, (xImageCoord-432) - (sprite.frame << 5), sprite.y, Graphics.TOP | Graphics.LEFT);
				}
				else if(sprite.state == 9)
				{
					_graphics.drawImage(playerImage, (xImageCoord-288) - (sprite.frame << 5), sprite.y+flip, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
	
/*****************************************************************************************************/
	protected final int nextRandom(int value)
	{
		// Returns 0 to value-1, and value 0 throws ArithmeticException. For example, -7 % 5 = -2,
		// which becomes 2.
		int pickedNumber = random.nextInt();
		
		if(pickedNumber < 0)
		{
			return 0 - pickedNumber % value;
		}
		
		return (pickedNumber % value);
	}
	
/*****************************************************************************************************/
	protected final void renderTiles(int tileSize, int vpX, int vpY, Image _offscreenBuffer)
	{		
		offscreenGraphics = _offscreenBuffer.getGraphics();
		
		for(int j=0; j<12; j++)
		{
			for(int i=0; i<game.visibleRows; i++)
			{
				// vpY >> 4 turns pixels into a tile row. For example, vpY=40 with i=0 gives
				// row 1. Rows outside 0-15 are skipped.
				if((i+(vpY>>4)-1 < 0) || (i+(vpY>>4)-1) >= 16)
				{
					continue;
				}
		
				//Grab the image id
				if(game.tileMap[j][i+(vpY>>4)-1] != -1)	
				{
					// A cell is redrawn only when its tile id changes. The cache lasts until
					// reset.
					if(drawnTiles[j][i] != game.tileInfo[game.tileMap[j][i+(vpY>>4)-1]][0])
					{	
						//Remember which tile image is drawn here
						drawnTiles[j][i] = game.tileInfo[game.tileMap[j][i+(vpY>>4)-1]][0];
					
						//Set the tile size clip
						offscreenGraphics.setClip((j << 4), (i << 4), tileSize, tileSize);	
					
						// Ids 37 and 38 are flat colour fills. Higher ids draw nothing.
						if(drawnTiles[j][i] >= 37)
						{
							if(drawnTiles[j][i] == 37)
							{
								offscreenGraphics.setColor(160, 244, 255);
								offscreenGraphics.fillRect((j << 4),(i << 4),tileSize,tileSize);	
							}
							else if(drawnTiles[j][i] == 38)
							{
								offscreenGraphics.setColor(16, 16, 128);
								offscreenGraphics.fillRect((j << 4),(i << 4),tileSize,tileSize);	
							}
						}
						else if(drawnTiles[j][i] < 10)
						{			
							//If statement used to pick correct image from source bitmap
							offscreenGraphics.drawImage(tileImage, ((j << 4)-(game.tileInfo[game.tileMap[j][i+(vpY>>4)-1]][0] << 4)), (i << 4), Graphics.TOP | Graphics.LEFT);			
						}
						else
						{
							// Ids 10-36 all show the image's top-left cell.
							offscreenGraphics.drawImage(tileImage, (j << 4), (i << 4), Graphics.TOP | Graphics.LEFT);			
						}
					}
				}
			}
		}	
	}

/*****************************************************************************************************/
	protected final void drawSprites(Graphics _graphics)
	{
		Sprite tempSprite = null;
		Enumeration e = sprites.elements();
		while(e.hasMoreElements())
		{
			tempSprite = (Sprite)e.nextElement();						
			
			// Sprites with zero width, and types below 10, are not drawn here.
			if(tempSprite.width > 0)	
			{
				if((tempSprite.type == 10)||
				   (tempSprite.type == 11))
				{
					//Draw the sprite with a normal image and missile image
					tempSprite.draw(_graphics, enemyHunterImage, swordImage);					
				}
				else if(tempSprite.type == 12)
				{
					//Draw the sprite with a normal image only
					tempSprite.draw(_graphics, enemyDogImage, null);				
				}
				else if(tempSprite.type == 13)
				{
					//Draw the sprite with a normal image only
					tempSprite.draw(_graphics, enemyWraithImage, null);							
				}
				else if((tempSprite.type >= 14) && 
						(tempSprite.type <= 18))
				{
					//Draw the sprite with a normal image and missile image
					tempSprite.draw(_graphics, bossImage, swordImage);					
				}
				else if(tempSprite.type > 18)
				{
					//Draw the sprite with a normal image only
					tempSprite.draw(_graphics, stuffImage, null);				
				}
			}	
			
			tempSprite = null;
		}
	}
	
/*****************************************************************************************************/
	protected final void reset(Image _offscreenBuffer)
	{
		//Grab the offscreen buffer graphics
		offscreenGraphics = _offscreenBuffer.getGraphics();
		
		//Re-initialize the tiles drawn array
		for(int j=0; j<12; j++)
		{
			for(int i=0; i<game.visibleRows; i++)
			{
				// Clearing the cache makes the next renderTiles redraw every cell.
				drawnTiles[j][i] = -1;
			}
		}
		
		Sprite tempSprite = null;
		Enumeration e = sprites.elements();
		while(e.hasMoreElements())
		{
			tempSprite = (Sprite)e.nextElement();
			
			tempSprite = null;			
		}
		sprites.removeAllElements();
		
		System.gc();
	}
}
