import java.util.TimerTask;

/**
 * Timer step driven by stage. ticks counts runs within a stage and is zeroed on each switch.
 */
public class GameTimer extends TimerTask
{
	//Misc
	private GameCanvas game;
	public int stage;
	public int ticks = 0;
	
	public GameTimer(GameCanvas _game)
	{
		game = _game;
		ticks = 0;
	}

/*****************************************************************************************************/
	public final void run()
	{
		switch(stage)
		{
			case 1: //Load level
			{
				if(ticks >= 30)
				{
					//Initialize ticks and set stage
					ticks = 0;
					stage = 2;				
					
					//Load the next level
					game.state = 8;
					game.repaint();
				}
				else
				{
					//Increment the ticks
					ticks++;
				}
			}
			break;
			
			case 2: //Fade in the map
			{
				if(ticks >= 50)
				{
					//Set the game state
					ticks = 0;
					stage = 3;
					game.state = 9;
					
					//Repaint to get rid of the "Loading" screen
					game.repaint();				
				}
				else
				{
					// Counting waits until the level-load state 8 is set.
					if(game.state == 8)
					{
						ticks++;				
					}
				}				
			}
			break;

			case 3: //Load the map
			{
				//Immediately perform a repaint to load the map
				game.repaint();	
			}
			break;
			
			case 5: //Real-time game
			{
				//Update the game
				game.updateGame();
			
				//Now render the frame
				game.repaint();			
				
				// Blocks until the frame is painted, so updates never outrun painting.
				game.serviceRepaints();				
			}				
			break;
			
			case 6: //Play game over sequence
			{
				// After 99 runs it returns to stage 3 with state 9.
				if(ticks >= 99)
				{
					game.continuePossible = false;
					game.scrollX = 0;
					game.menuCount = 4;
					
					stage = 3;
					ticks = 0;
					
					game.state = 9;
				}
				else
				{					
					ticks++;
				}
				
				game.repaint();
			}
			break;	
		}
	}
}
