/*
 * Models one game object drawn from a sprite sheet. The constructor fixes its type, size and
 * starting health; setPosition and setHitBox place it and its collision box; collidesWith tests
 * two boxes for overlap. Each draw call also advances animation: it steps frame, makes floating
 * types bob by changing y, and grows type 700's hit box, so calling it more or less often changes
 * speed and movement. The cell that is shown follows from type, state, phase, count and
 * facingLeft. The whole sheet is drawn shifted so that the wanted cell lands inside a clip
 * rectangle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sprite.java
 *
 * A drawable game object. It keeps its type, state and animation frame, draws itself
 * according to them, and tracks its location and collision box.
 */
public class Sprite {
	protected int type;				// The type of the object
	/**
	 * Both coordinates stay at -99999 until setPosition is called, far outside the area a
	 * screen-sized canvas paints.
	 */
	protected int x = -99999;				// The X-position of the upper-left corner of the sprite
	protected int y = -99999;				// The Y-position of the upper-left corner of the sprite
	/**
	 * The hit box fields are offsets from x and y, not canvas positions; collidesWith adds x and y
	 * before comparing.
	 */
	protected int hitX = 0;			// The X-position of the upper-left corner of the collision box
	protected int hitY = 0;			// The Y-position of the upper-left corner of the collision box
	protected int hitWidth = 0;		// The width of the collision box
	protected int hitHeight = 0;	// The height of the collision box
	protected int width = 0;		// The width of the sprite
	protected int height = 0;		// The height of the sprite
	/**
	 * The range depends on type: 0 to 2 for characters, a 0/1 toggle for floating types, 0 to 3
	 * for types 100 to 102, the row count for type 700, and a 5-pixel slot for type 24.
	 */
	protected int frame;			// The current frame of animation
	/**
	 * draw only reads phase to pick a pose and never changes it.
	 */
	protected int phase;			// The animation phase
	/**
	 * For types 500, 501, 600 and 601, values 0 to 5 set the clip width of the wipe; for type 700
	 * a negative value keeps the column growing.
	 */
	protected int count;			// Step counter used by the transition drawing
	protected int state;			// The current animation state
	/**
	 * facingLeft also holds the bob direction for types 19 to 21 and 25, and acts as a growth flag
	 * for type 700.
	 */
	protected boolean facingLeft;	// The current direction of the animation
	protected int health = 2;		// Hit points, set per type in the constructor

	/**
	 * Stays within 0 to 3.
	 */
	private int animTimer;			// Counts the bobbing steps of floating types

	/**
	 * Types below 19 clip to a fixed 32 by 32 cell, so w and h only matter for the other types.
	 */
	public Sprite(final int t, final int w, final int h) {
		type = t;
		width = w;
		height = h;
		frame = 0;
		phase = 0;
		// Type 700 keeps growing while count is negative, so it grows from its first draw.
		count = -1;
		state = 0;
		facingLeft = false;
		// Types not listed here keep the default health of 2.
		if (type == 10 || type == 13) {
			health = 10;
		} else if (type == 14) {
			health = 60;
		} else if (type == 15) {
			health = 100;
		} else if (type == 16) {
			health = 140;
		} else if (type == 17) {
			health = 160;
		} else if (type == 18) {
			health = 200;
		}
	}

	/**
	 * getImage is the sprite's own sheet; getImage2 is read only in state 17 of types 10 and 14 to
	 * 18. The clip set here is left in place on return.
	 */
	protected final void draw(final Graphics g, final Image getImage, final Image getImage2) {
		// floating types bob up and down
		if (type >= 19 && type <= 21 || type == 25) {
			if (facingLeft) {
				if (animTimer == 3) {
					y = y + 1;
					facingLeft = false;
				} else {
					y = y + 1;
					animTimer = animTimer + 1;
				}
			} else {
				if (animTimer == 0) {
					y = y - 1;
					facingLeft = true;
				} else {
					y = y - 1;
					animTimer = animTimer - 1;
				}
			}
		}
		if (type < 19) {
			// Character cells are 32 pixels wide but drawn 8 pixels left of x, so x marks a point
			// 8 pixels inside the cell.
			g.setClip(x - 8, y, 32, 32);
		} else {
			g.setClip(x, y, width, height);
		}
		switch (type) {
			case 10:
				if (state == 3 || state == 17) {
					if (phase < 12) {
						// A negative shift brings one 32-pixel column into the clip: -256 shows
						// column 8, -224 column 7 and -192 column 6. As phase passes 12 and then
						// 13, the pose steps back through those columns.
						g.drawImage(getImage, -256 + x - 8, y, Graphics.LEFT | Graphics.TOP);
					} else if (phase < 13) {
						g.drawImage(getImage, -224 + x - 8, y, Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawImage(getImage, -192 + x - 8, y, Graphics.LEFT | Graphics.TOP);
					}
					// State 17 adds a cell from getImage2 beside the body. The clip moves to that
					// cell first, and the -64, -32 and 0 shifts show its columns 2, 1 and 0 for
					// the three phase ranges.
					if (state == 17) {
						if (phase < 12) {
							g.setClip(-27 + x - 8, -1 + y, 32, 32);
							g.drawImage(getImage2, -27 + x - 8 - 64, -1 + y, Graphics.LEFT | Graphics.TOP);
						} else if (phase < 13) {
							g.setClip(-8 + x - 8, -22 + y, 32, 32);
							g.drawImage(getImage2, -8 + x - 8 - 32, -22 + y, Graphics.LEFT | Graphics.TOP);
						} else {
							g.setClip(17 + x - 8, -13 + y, 32, 32);
							g.drawImage(getImage2, 17 + x - 8, -13 + y, Graphics.LEFT | Graphics.TOP);
						}
					}
				} else {
					// frame advances before drawing and cycles 1, 2, 0, so the first draw shows
					// column 1 of the run.
					if (frame == 2) {
						frame = 0;
					} else {
						frame++;
					}
					if (state == 9) {
						// frame << 5 is frame times 32; the base of 288 starts at column 9, so
						// frame 1 draws column 10.
						g.drawImage(getImage, -288 + x - 8 - (frame << 5), y, Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawImage(getImage, x - 8 - (frame << 5), y, Graphics.LEFT | Graphics.TOP);
					}
				}
				break;
			case 11:
				if (frame == 2) {
					frame = 0;
				} else {
					frame++;
				}
				if (state == 2) {
					// State 2 uses columns 3 to 5.
					g.drawImage(getImage, -96 + x - 8 - (frame << 5), y, Graphics.LEFT | Graphics.TOP);
				} else if (state == 9) {
					g.drawImage(getImage, -288 + x - 8 - (frame << 5), y, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawImage(getImage, x - 8 - (frame << 5), y, Graphics.LEFT | Graphics.TOP);
				}
				break;
			case 12:
				// Type 12 is clipped to a 32 by 16 cell at x, with no 8-pixel shift.
				g.setClip(x, y, 32, 16);
				g.drawImage(getImage, x - (frame << 5), y, Graphics.LEFT | Graphics.TOP);
				break;
			case 13:
				if (frame == 2) {
					frame = 0;
				} else {
					frame++;
				}
				g.drawImage(getImage, x - 8 - (frame << 5), y, Graphics.LEFT | Graphics.TOP);
				break;
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				if (state == 2) {
					if (frame == 2) {
						frame = 0;
					} else {
						frame++;
					}
					g.drawImage(getImage, -96 + x - 8 - (frame << 5), y, Graphics.LEFT | Graphics.TOP);
				} else if (state == 1 || (state == 9 && type != 18)) {
					if (frame == 2) {
						frame = 0;
					} else {
						frame++;
					}
					g.drawImage(getImage, -288 + x - 8 - (frame << 5), y, Graphics.LEFT | Graphics.TOP);
				} else if (state == 3 || state == 17) {
					if (!facingLeft) {
						if (phase < 12) {
							g.drawImage(getImage, -256 + x - 8, y, Graphics.LEFT | Graphics.TOP);
						} else if (phase < 13) {
							g.drawImage(getImage, -224 + x - 8, y, Graphics.LEFT | Graphics.TOP);
						} else {
							g.drawImage(getImage, -192 + x - 8, y, Graphics.LEFT | Graphics.TOP);
						}
					} else {
						// Left-facing poses sit 192 pixels further along, in columns 14, 13 and
						// 12.
						if (phase < 12) {
							g.drawImage(getImage, -448 + x - 8, y, Graphics.LEFT | Graphics.TOP);
						} else if (phase < 13) {
							g.drawImage(getImage, -416 + x - 8, y, Graphics.LEFT | Graphics.TOP);
						} else {
							g.drawImage(getImage, -384 + x - 8, y, Graphics.LEFT | Graphics.TOP);
						}
					}
					if (state == 17) {
						if (!facingLeft) {
							if (phase < 12) {
								g.setClip(-23 + x - 8, -1 + y, 32, 32);
								g.drawImage(getImage2, -23 + x - 8 - 64, -1 + y, Graphics.LEFT | Graphics.TOP);
							} else if (phase < 13) {
								g.setClip(-8 + x - 8, -21 + y, 32, 32);
								g.drawImage(getImage2, -8 + x - 8 - 32, -21 + y, Graphics.LEFT | Graphics.TOP);
							} else {
								g.setClip(19 + x - 8, -12 + y, 32, 32);
								g.drawImage(getImage2, 19 + x - 8, -12 + y, Graphics.LEFT | Graphics.TOP);
							}
						} else {
							// The overlay offsets mirror the right-facing ones around the body.
							if (phase < 12) {
								g.setClip(23 + x - 8, -1 + y, 32, 32);
								g.drawImage(getImage2, 23 + x - 8, -1 + y, Graphics.LEFT | Graphics.TOP);
							} else if (phase < 13) {
								g.setClip(8 + x - 8, -22 + y, 32, 32);
								g.drawImage(getImage2, 8 + x - 8 - 32, -22 + y, Graphics.LEFT | Graphics.TOP);
							} else {
								g.setClip(-15 + x - 8, -13 + y, 32, 32);
								g.drawImage(getImage2, -15 + x - 8 - 64, -13 + y, Graphics.LEFT | Graphics.TOP);
							}
						}
					}
				} else if (state == 19 || state == 20) {
					// Phases below 16 reuse the directional poses; from phase 16 on, columns 17,
					// 16 and then 15 are shown whichever way the sprite faces.
					if (phase < 13) {
						if (!facingLeft) {
							g.drawImage(getImage, -256 + x - 8, y, Graphics.LEFT | Graphics.TOP);
						} else {
							g.drawImage(getImage, -448 + x - 8, y, Graphics.LEFT | Graphics.TOP);
						}
					} else if (phase < 16) {
						if (!facingLeft) {
							g.drawImage(getImage, -224 + x - 8, y, Graphics.LEFT | Graphics.TOP);
						} else {
							g.drawImage(getImage, -416 + x - 8, y, Graphics.LEFT | Graphics.TOP);
						}
					} else if (phase < 18) {
						g.drawImage(getImage, -544 + x - 8, y, Graphics.LEFT | Graphics.TOP);
					} else if (phase < 20) {
						g.drawImage(getImage, -512 + x - 8, y, Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawImage(getImage, -480 + x - 8, y, Graphics.LEFT | Graphics.TOP);
					}
				} else {
					if (frame == 2) {
						frame = 0;
					} else {
						frame++;
					}
					// facing right
					if (!facingLeft) {
						g.drawImage(getImage, x - 8 - (frame << 5), y, Graphics.LEFT | Graphics.TOP);
					} else { // facing left
						// Left walking cells start at column 18 (576 / 32), right ones at column
						// 0.
						g.drawImage(getImage, -576 + x - 8 - (frame << 5), y, Graphics.LEFT | Graphics.TOP);
					}
				}
				break;
			case 19:
				// frame toggles between 0 and 1, choosing one of two 16-pixel columns; type 19
				// takes the sheet row 16 pixels down.
				frame ^= 1;
				g.drawImage(getImage, x - (frame << 4), -16 + y, Graphics.LEFT | Graphics.TOP);
				break;
			case 20:
				frame ^= 1;
				g.drawImage(getImage, x - (frame << 4), y, Graphics.LEFT | Graphics.TOP);
				break;
			case 21:
				frame ^= 1;
				g.drawImage(getImage, -32 + x - (frame << 4), y, Graphics.LEFT | Graphics.TOP);
				break;
			case 22:
				// A 5 by 16 strip. Types 22 and 23 show fixed strips at 57 and 52 pixels across,
				// while type 24 steps 5 pixels per frame from 32, so frame 2 shows pixel 42.
				g.setClip(x, y, 5, 16);
				g.drawImage(getImage, -57 + x, -16 + y, Graphics.LEFT | Graphics.TOP);
				break;
			case 23:
				g.setClip(x, y, 5, 16);
				g.drawImage(getImage, -52 + x, -16 + y, Graphics.LEFT | Graphics.TOP);
				break;
			case 24:
				g.setClip(x, y, 5, 16);
				g.drawImage(getImage, -32 + x - (frame * 5), -16 + y, Graphics.LEFT | Graphics.TOP);
				break;
			case 25:
				frame ^= 1;
				// The clip is raised 4 pixels above y and the sheet is shifted by the same amount,
				// so sheet row 88 fills the clip.
				g.setClip(x, y - 4, 16, 16);
				g.drawImage(getImage, x - (frame << 4), -88 + y - 4, Graphics.LEFT | Graphics.TOP);
				break;
			case 100:
			case 101:
			case 102:
				// Four 16-pixel frames, taken from sheet row 32.
				if (frame == 3) {
					frame = 0;
				} else {
					frame++;
				}
				g.drawImage(getImage, x - (frame << 4), -32 + y, Graphics.LEFT | Graphics.TOP);
				break;
			case 400:
				g.drawImage(getImage, -32 + x, -32 + y, Graphics.LEFT | Graphics.TOP);
				break;
			case 500:
			case 600:
				// Count 1 and 2 reveal 32 and then 64 pixels from the left edge. Count 3, 4 and 5
				// then show 64 pixels from x, 32 pixels from x + 32, and finally nothing, so the
				// wipe opens from the left and closes toward the right. Sheet row 48.
				if (count > 2) {
					g.setClip(x + ((count - 3) << 5), y, (5 - count) << 5, height);
				} else {
					g.setClip(x, y, count << 5, height);
				}
				g.drawImage(getImage, x, -48 + y, Graphics.LEFT | Graphics.TOP);
				break;
			case 501:
			case 601:
				// Count 1 shows 32 pixels from x + 32, and count 2 shows 64 pixels from x. Counts
				// 3 and 4 shrink to 64 and then 32 pixels from x, mirroring the case above. Sheet
				// row 68.
				if (count > 2) {
					g.setClip(x, y, (5 - count) << 5, height);
				} else {
					g.setClip(x + ((2 - count) << 5), y, count << 5, height);
				}
				g.drawImage(getImage, x, -68 + y, Graphics.LEFT | Graphics.TOP);
				break;
			case 700:
				// grows by one 16-pixel row per draw while count is negative or facingLeft is set
				if (count < 0 || facingLeft) {
					frame++;
					// The hit box height follows the row count, so frame 3 gives a 32 by 48 box
					// starting at the sprite's corner.
					setHitBox(0, 0, 32, frame << 4);
				}
				for (int i = 0; i < frame; i++) {
					// Rows draw top to bottom at y + 16 i, each with the strip at (32, 88) aligned
					// to it. Each later row paints over what the previous one let spill below,
					// since the clip runs to the full height.
					g.setClip(x, y + (i << 4), 32, height);
					g.drawImage(getImage, -32 + x, -88 + y + (i << 4), Graphics.LEFT | Graphics.TOP);
				}
				break;
		}
	}

	/**
	 * Tests axis-aligned box overlap in canvas coordinates and returns false as soon as one axis
	 * separates the boxes. The comparisons are strict, so boxes that only share an edge count as
	 * colliding: a bottom at 15 meets a top at 15. Boxes left at zero size still collide when
	 * their corners meet.
	 */
	protected final boolean collidesWith(final Sprite collidesWithSprite) {
		// check top
		if ((collidesWithSprite.y + collidesWithSprite.hitY + collidesWithSprite.hitHeight) < y + hitY) {
			return false;
		}
		// bottom
		if ((collidesWithSprite.y + collidesWithSprite.hitY) > (y + hitY + hitHeight)) {
			return false;
		}
		// left
		if ((collidesWithSprite.x + collidesWithSprite.hitX + collidesWithSprite.hitWidth) < x + hitX) {
			return false;
		}
		// right
		if ((collidesWithSprite.x + collidesWithSprite.hitX) > (x + hitX + hitWidth)) {
			return false;
		}
		return true;
	}

	/**
	 * The offsets are relative to x and y, so the box moves with setPosition without being set
	 * again.
	 */
	protected final void setHitBox(final int newHitX, final int newHitY, final int newHitWidth, final int newHitHeight) {
		hitX = newHitX;
		hitY = newHitY;
		hitWidth = newHitWidth;
		hitHeight = newHitHeight;
	}

	/**
	 * Only the corner moves; the hit box keeps its offsets.
	 */
	protected final void setPosition(final int newX, final int newY) {
		x = newX;
		y = newY;
	}
}
