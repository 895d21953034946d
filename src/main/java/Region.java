/*
 * Represents one animated, movable game object: an image slot pair, shape variants built from
 * rectangular cells cut from a shared atlas, and per-tick animation scripts that set its velocity
 * and current variant. readDefinition fills a template in the static sprites array, and
 * readAttributes or copyFrom build instances from it; loadResources must run before draw. Each
 * update advances the current and queued animations and then moves the object by its velocity.
 * draw blits each cell, trimmed to the static window, rotating it or picking the mirrored slot by
 * facing. overlaps and collideWith use the variant's reach values, swapped when facing left or
 * down.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Region {
	// casovace zasahu ctyr casti bunky pri kolizi
	private byte[] hitTimers;
	/**
	 * Seeded from the clock and shared by every instance; setAnimAt uses it when its rng argument
	 * is 0.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	// pole animaci: pozice v tabulce, zbyvajici ticky, citac opakovani, pocet opakovani (<= 0 nekonecne), rezim, 
	// priznaky, dx, dy, varianta, data
	public short[][] frames;
	// pokud je NULL, neni zadna animace vybrana
	public short[] currentAnim, queuedAnim;
	// smery: 0 nahoru, 1 vpravo, 2 dolu, 3 vlevo
	public int variant, facing, forcedFacing = -1;
	/**
	 * maxSpeed caps setVelocityClamped and is the speed Target.chooseTarget moves the region at;
	 * reset restores maxSpeed from defaultMaxSpeed, velocity from startVelX/startVelY and position
	 * from startX/startY.
	 */
	public int posX, posY, velX, velY, startVelX = 0, startVelY = 0, maxSpeed = 2, defaultMaxSpeed, 
				lifetime = -1; // -1 znamena bez omezeni
	/**
	 * Counted in update and zeroed by start; once it passes a positive lifetime the object is
	 * deactivated.
	 */
	public int age = 0;
	/**
	 * When false, draw shows nothing; update clears it when the lifetime runs out, and so does an
	 * ending animation with flag 2.
	 */
	public boolean active = true;
	
	// zakladni souradnice objektu po resetu
	public short startX, startY;
	/**
	 * readAttributes stores the byte value times 100.
	 */
	public int points = 100;
	
	public byte lives = 1;
	
	/* souradnice a parametry okna */
	public static int clipX, clipY, clipW, clipH = 512;
	
	// je bunka v prubehu animace ?
	public boolean running = false;
	// climbState: 0 on a floor, 1 on a ladder, 2 dropping, 3 + column knocked down by a piece
	public int timer, spriteIndex, climbState;
	
	// ukazatele na data
	public byte[][] variants;
	/**
	 * Four bytes per atlas cell: source x, source y (both read unsigned), width and height.
	 */
	public byte[] pointData;
	
	/**
	 * resourceIndex is always imageBase plus an even number; frameOffset moves it by whole pairs,
	 * and the odd slot of each pair holds the mirrored picture that draw selects.
	 */
	public int resourceIndex, frameOffset, loadedLength = 1;
	/**
	 * Cleared at the end of every draw.
	 */
	private boolean mirrored = false;
	/**
	 * Index in frames of currentAnim, or -1 once no current animation runs.
	 */
	public int animIndex = -1;
	/**
	 * On a template it counts instances made by copyFrom; on an instance it holds the count
	 * reached when it was copied, so 1 marks the instance that shares the template's frames.
	 */
	public int loadCount = 0;
	public int flags;
	
	public int popupValue;
	/**
	 * Lowered once per update; draw shows popupValue while it is 0 or more and pins it to -1
	 * otherwise.
	 */
	public byte popupTimer;
	
	public int frameWidth;
	
	/**
	 * Does nothing for a region never copied from a template. Two slots share one file:
	 * resourceIndex imageBase+6 loads "/s3". If the picture is already in memory, only frameWidth
	 * is refreshed.
	 */
	public final void loadResources() throws IOException {
		if (loadCount > 0) { 
			if (GMIDlet.images[resourceIndex] == null) { // pokud neni v pameti
				int offset = resourceIndex - GMIDlet.imageBase;
				
				int fileIndex = offset >> 1;
				DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/s" + fileIndex));
				loadedLength = GMIDlet.loadImages(stream, resourceIndex, -1, true);
				stream.close();
			}
			// ziskat a ulozit sirku obrazku
			frameWidth = GMIDlet.imageWidth(resourceIndex);
		}		
	}
	
	public Region() {
		
	}
	
	/**
	 * Only this constructor allocates hitTimers; collideWith and clearHits need them, and draw
	 * shifts cells by them when present.
	 */
	public Region(boolean controlHits) {
		hitTimers = new byte[4];
	}
	
	/**
	 * Goes through copyFrom, so src.spriteIndex must index sprites, and that template's loadCount
	 * is raised.
	 */
	public Region(Region src) {
	    copyFrom(src);
	}
	
	// tvoreni z aktualni bunky a zdedeni udaju z regionu podle indexu
	public void readAttributes(DataInputStream stream) throws IOException {
		// atributy
		spriteIndex = stream.readByte();
		// The template's data comes first, so every parameter record below overrides it;
		// frameOffset then starts at 0 whatever the template had.
		copyFrom(sprites[spriteIndex]);

		frameOffset = 0;
	
		byte parType;
		// Each record is a type byte and a value whose size depends on the type; a type not in the
		// switch consumes only its type byte.
		short parCount = stream.readShort();
		while (--parCount >= 0) {
			switch (parType = stream.readByte()) {
				case 0: {
					lifetime = stream.readShort();
					break;
				}
				
				case 1: {
					startX = stream.readShort();
					break;
				}
				
				case 2: {
					startY = stream.readShort();
					break;
				}
				
				case 3: {
					startVelX = stream.readByte();
					break;
				}
				
				case 4: {
					startVelY = stream.readByte();
					break;
				}
			
				case 5: {
					active = stream.readBoolean();
					break;
				}
			
				// maximalni rychlost
				case 8: {
					maxSpeed = stream.readByte();
					break;
				}
				
				case 9: {
					// For example, byte 3 gives 300 points.
					points = stream.readByte() * 100;
					break;
				}
				
				// posunuti bazi fazi
				case 11: {
					frameOffset = stream.readByte();
					break;
				}
			}
		}
	}
	
	// nacita definicni data (varianty, faze animaci apod.)
	public final void readDefinition(DataInputStream stream) throws IOException {
		// Doubled because each picture takes two slots, the plain one and the mirrored one.
		resourceIndex = stream.readByte() << 1;
		resourceIndex += GMIDlet.imageBase;
			
		// The byte counts cells, four bytes each.
		pointData = new byte[stream.readByte() * 4];
		stream.readFully(pointData);
		
		// Each variant keeps a 5-byte header (native direction, then left, top, right and bottom
		// reach as the bound getters read them) followed by one triple per cell: cell index, dx,
		// dy.
		byte varCount = stream.readByte();
		variants = new byte[varCount][];
		int i, j;
		byte[] bb = new byte[5];
		for (j = 0; j < varCount; j++) {
			stream.readFully(bb);
			
			byte varSize = stream.readByte();
			byte[] buf = new byte[5 + varSize * 3];
			// zkopirovat rect
			System.arraycopy(bb, 0, buf, 0, 5);
			// nacist body
			stream.readFully(buf, 5, varSize * 3);
			variants[j] = buf;
		}
		
		frames = new short[stream.readShort()][];
		
		for (i = 0; i < frames.length; i++) {
			byte animType = stream.readByte();
			byte repeat = stream.readByte();
			byte animFlags = stream.readByte();
			
			short[] tab = new short[9 + stream.readShort()];
			// Cursor and tick slots start at -1 so the table stays inactive until setAnim or
			// setAnimAt moves the cursor to 9.
			tab[0] = -1;
			tab[1] = -1;
			tab[3] = (short) repeat;
			tab[4] = (short) animType;
			tab[5] = (short) animFlags;
			
			for (j = 9; j < tab.length; j++) {
				tab[j] = stream.readShort();
			}
			// The largest short value sits in the dx slot until applyFrame stores the computed
			// offset there.
			tab[6] = 32767; // dx
			frames[i] = tab;
		}
	}
	
	// spusti pozastavenou animaci
	public final void start() {
		// Restarts the clock and age only; animation cursors are left where they are.
		timer = 0;
		running = true;
		age = 0;
	}
	
	public final void stop() {
		running = false;
	}
	
	// pouze zkoumani prekryti obdelniku objektu
	public final boolean overlaps(Region rg) {
		// Comparisons are inclusive, so rectangles that only touch edges count as overlapping.
		return posX + getRightBound() >= rg.posX - rg.getLeftBound()
				&& posX - getLeftBound() <= rg.posX + rg.getRightBound()
				&& posY + getBottomBound() >= rg.posY - rg.getTopBound()
				&& posY - getTopBound() <= rg.posY + rg.getBottomBound();
	}
	
	// kolize po ctvrtinach sirky; TRUE, kdyz jsou vsechny casti zasazeny stejne
	public final boolean collideWith(Region rg) {
		// Splits this object's width into four quarters and records in hitTimers how far rg has
		// pushed into each; it returns true, and clears them, once all four hold the same positive
		// value.
		int left, right, left0, right0;
		left = posX - getLeftBound();
		right = posX + getRightBound();
		left0 = rg.posX - rg.getLeftBound();
		right0 = rg.posX + rg.getRightBound();
		// zakladni kriterium (prekryti)
		if (right >= left0 && left <= right0 && posY + getBottomBound() >= rg.posY - rg.getTopBound()
				&& posY - getTopBound() <= rg.posY + rg.getBottomBound()) {
			int step, dx;
			byte energyLevel;
			
			// Depth is measured from this object's left edge when rg is forced to face right (1),
			// otherwise from its right edge.
			if (rg.forcedFacing == 1) {
				dx = right0 - left;
			} else {
				dx = right - left0;
			}
			
			// Full height of the object; a fully covered quarter is raised to it only when its
			// timer already exceeds a quarter of it, so with height 32 a timer of 9 becomes 32
			// while 8 or 0 stays.
			energyLevel = (byte) (getTopBound() + getBottomBound());
			
			// Example: reaches of 20 and 20 give step 10, and dx 27 then marks quarter 2 with
			// remainder 7. From round 3 on, each quarter widens by round / 2.
			step = (getLeftBound() + getRightBound()) / 4;
			if (GameCanvas.round >= 3) {
				step += GameCanvas.round >> 1;
			}
			
			int hitIndex = dx / step;
			// At 4 the whole width is covered and no partial quarter remains, which the check
			// before the remainder relies on.
			if (hitIndex >= 4) {
				hitIndex = 4;
			}
			
			int q1, q2;
			
			// With rg facing left the quarters are counted from the right: hitIndex 1 becomes 2
			// and fills quarters 2 and 3, 0 becomes 3, and 4 becomes 0 so all are filled.
			if (rg.forcedFacing == 3) {
				hitIndex = (4 - hitIndex);
				if (hitIndex > 0) {
					--hitIndex;
				}
				q1 = hitIndex;
				q2 = 4;
			} else {
				q1 = 0;
				q2 = hitIndex;
			}
			// vyplnit pole
			for (int i = q1; i < q2; i++) {
				if (hitTimers[i] > energyLevel >> 2) {
					hitTimers[i] = energyLevel;
				}
			}

			byte remainder = (byte) (dx % step);

			// From round 1 a small remainder is lifted: step 10, round 2, remainder 3 becomes 5 +
			// 1 = 6.
			if (GameCanvas.round >= 1 && remainder < step >> 1) {
				remainder = (byte) ((step >> 1) + (GameCanvas.round >> 1));
			}
			
			if (hitIndex < 4 && hitTimers[hitIndex] < remainder) {
				hitTimers[hitIndex] = remainder;
			}
			
			// Every timer must equal hitTimers[0]; a zero first timer fails at once.
			energyLevel = hitTimers[0];
			if (energyLevel > 0) {
				byte rangeTime;
				for (int i = 1; i < 4; i++) {
					if ((rangeTime = hitTimers[i]) != energyLevel) {
						return false;
					}
					energyLevel = rangeTime;
				}
				clearHits();
				return true;
			}
		}
		return false; 
	}
	
	/** vykresli animaci
	 * @return TRUE, pokud byla vykreslena alespon jedna bunka
	 */
	public boolean draw(int dX, int dY) {
		// A stopped or inactive object draws nothing and its popup timer is left untouched.
		if (!running || !active) {
			return false;
		}
			
		boolean res = false;

		int drawX = dX + posX, drawY = dY + posY;

		// Refreshed on every draw so velocity changes show in the next frame.
		facing = updateFacing();

		// transformace pro drawRegion; 2 znamena zrcadlenou kopii obrazku
		int atlasIndex;
		
		atlasIndex = 0;
		
		byte nativeDir;
		// The header's native direction: 2 means a left/right sprite, 3 up/down and 4 four-way, as
		// updateFacing reads it.
		nativeDir = variants[variant][0];

		// Value 1 reaches drawRegion as a transform (a vertical flip), and so do the rotations
		// that turn a four-way sprite from up to right, down and left. Value 2 is never passed to
		// drawRegion; it selects the pre-mirrored image in the next slot instead.
		switch (facing) {
		case 1:
			if (nativeDir == 4) {
				atlasIndex = Sprite.TRANS_ROT90;
			}
			break;
			
		case 2:
			if (nativeDir == 3) {
				atlasIndex = 1;
			} else if (nativeDir == 4) {
				atlasIndex = Sprite.TRANS_ROT180;
			}
			break;
			
		case 3:
			if (nativeDir == 2) {
				atlasIndex = 2;
			} else if (nativeDir == 4) {
				atlasIndex = Sprite.TRANS_ROT270;
			}
			break;
		}
		
		// vykresleni bunek
		int dx, dy, base, srcX, srcY, w, h, alpha;
		
		for (int i = 5; i < variants[variant].length; i += 3) {
			// zjisteni rozsahu bunky
			dx = variants[variant][i + 1];
			dy = variants[variant][i + 2];
			// Offset of the cell's record in pointData; later divided back to the cell index for
			// the hit timers.
			base = (int) variants[variant][i + 0] * 4;
			// Read unsigned so coordinates reach 255; byte -56 gives 200.
			srcX = toUnsigned(pointData[base + 0]);
			srcY = toUnsigned(pointData[base + 1]);
			w = pointData[base + 2];
			h = pointData[base + 3];
			
			// Facing down flips the cell's vertical offset and facing left its horizontal one,
			// around the anchor: dx 3 with width 10 becomes -13, so the cell ends 3 pixels left of
			// the anchor.
			if (nativeDir == 2 || nativeDir == 4 || nativeDir == 8) {
				switch (facing) {
				case 2:
					dy = -(dy) - (h);
					break;

				case 3:
					dx = -(dx) - (w);
					if (mirrored) {
					}
					break;
				}

			}
			
			// Each frameOffset step moves two slots; the mirrored picture is the next slot.
			int imageIndex = resourceIndex + (frameOffset << 1);
			if (atlasIndex == 2) {
				imageIndex++;
			}
			
			int tropX, boundW;
			// The horizontal limits only reject cells wholly outside the window; the vertical ones
			// also trim the source, so a cell starting 5 rows above clipY with height 20 is drawn
			// from source row 5 with height 15.
			tropX = Math.max(drawX + dx, clipX);
			boundW = Math.min(drawX + dx + w, clipX + clipW);
			
			int tropY, dy0;
			tropY = Math.max(drawY + dy, clipY);
			dy0 = Math.min(drawY + dy + h, clipY + clipH);
			
			alpha = 0;
			
			// posun bunky podle casovace zasahu
			if (hitTimers != null) {
				// Cells 0 to 3 move down by their hit timer; higher cells are never shifted.
				base /= 4;
				if (base < 4) {
					alpha = hitTimers[base];
				}
			}

			if (boundW > tropX && dy0 > tropY) {
				if (atlasIndex == 2) {
					// Reflects the source x inside the mirrored picture: frameWidth 100, srcX 10,
					// w 20 gives 70.
					srcX = frameWidth - srcX - w; 
				}
				GMIDlet.graphics.drawRegion(GMIDlet.images[imageIndex],
						srcX, srcY + tropY - (drawY + dy), w, dy0 - tropY, atlasIndex == 2 ? 0 : atlasIndex,
						drawX + dx, tropY + alpha, Graphics.TOP | Graphics.LEFT);
				res = true;
			}
		}

		mirrored = false;	

		// The popup rises as its timer runs down: the gap is 10 while the timer is 12 or more, 17
		// at timer 5 and 22 at 0.
		if (res && popupTimer >= 0 && popupValue > 0) {			
			int count = 10;
			if ( popupTimer < 12) {
			    count += 12 - popupTimer;
			}
			
			// pocet cislic
			int countLen = 3;
			if (this.popupValue < 100) {
				countLen = 2;
			} else if (this.popupValue > 999) {
				countLen = 4;
			}
			
			// Near the left edge the number is moved 15 pixels right.
			if (this.posX <= getLeftBound()) { // zleva
				drawX += 15;
			}
			GMIDlet.drawNumber(5, popupValue, countLen, drawX + getRightBound(),
					drawY - getTopBound() - (TileDrawer.rowHeight + count), 0, false);
		} else {
			// nulovat
			popupTimer = -1;
		}
		
		return res;
	}
	
	/**
	 * forcedFacing wins and is also written to facing; otherwise the result is only returned. Type
	 * 3 follows the sign of velY (keeping up or down, else up), type 2 the sign of velX (keeping
	 * left or right, else left), and type 4 the larger axis, ties going vertical; a zero velocity
	 * keeps the old facing.
	 */
	public final int updateFacing() {

		if (forcedFacing >= 0) {
			return facing = forcedFacing;
		}

		int b = facing;
		if (variants[variant][0] == 3) {
			if (velY != 0) {
				b = velY < 0 ? 0 : 2;
			} else {
				b = (b == 2 || b == 0 ? b : 0);
			}
			
		} else if (variants[variant][0] == 2) {
			if (velX != 0) {
				b = velX < 0 ? 3 : 1;
			} else {
				b = (b == 1 || b == 3 ? b : 3);
			}
			
		} else if (variants[variant][0] == 4) {
			if (Math.abs(velY) >= Math.abs(velX)) {
				if (velY != 0) {
					b = velY < 0 ? 0 : 2;
				}
				
			} else {
				if (velX != 0) {
					b = velX < 0 ? 3 : 1;
				} 
			}
		}			
	
		return b;
	}
	
	public void update() {
		if (!running) return;
		
		--popupTimer;
		
		// Animations step before the move, so a velocity they set takes effect this tick.
		stepAnim(currentAnim);
		stepAnim(queuedAnim);
		
		posX += velX;
		posY += velY;
		age++;
		// With lifetime 50 the object is stopped and deactivated on the 51st update after start.
		if (lifetime > 0 && age > lifetime) {
			active = false;
			stop();
		}	
	}	
	
	// nastavuje zacatek animace uvedeneho indexu
	public final void setAnim(int index, boolean queued) {
		// Cursor 9 is the first entry and tick 0 makes the next stepAnim load it at once; the
		// repeat counter starts over. The array may be shared with the template when this is its
		// first instance.
		short[] anim = frames[index];
		anim[0] = 9;
		anim[2] = 0;
		anim[1] = 0;
		if (queued) {
			queuedAnim = anim;
		} else {
			currentAnim = anim;
			animIndex = index;
		}
	}
	
	/** nastavi animaci od faze urcene delitelem rng; pokud je rng rovno 0,
	 * vyber je provaden nahodne
	 */
	public final void setAnimAt(int index, boolean queued, int rng) {
		// Entries are taken as 4 shorts, or 2 in mode 4. With 12 data shorts there are 3 entries:
		// rng 0 picks 0, 1 or 2 at random, while rng 2 picks 3 / 2 = 1, putting the cursor at 13.
		short[] anim = frames[index];
		int animIndex;
		if (rng == 0) {
			animIndex = Math.abs(random.nextInt() % ((anim.length - 9) / (anim[4] != 4 ? 4 : 2)));
		} else {
			animIndex = ((anim.length - 9) / (anim[4] != 4 ? 4 : 2)) / rng;
		}
		anim[0] = (short) (9 + animIndex * (anim[4] != 4 ? 4 : 2));

		anim[2] = 0;
		anim[1] = 0;
		if (queued) {
			queuedAnim = anim;
		} else {
			currentAnim = anim;
			this.animIndex = index;
		}
	}
	
	/**
	 * disableAnim's -1 and a finished animation's 0 both count as inactive.
	 */
	public static final boolean isAnimActive(short[] anim) {
		return anim != null && anim[0] > 0;
	}
	
	
	/**
	 * Sets the variant from entry variantIndex without starting the animation: in mode 4 index 2
	 * reads anim[9 + 5]; tables without flag 0x10 and not in mode 4 leave variant unchanged.
	 */
	public final void setVariant(int varAnimIndex, int variantIndex) {
		short[] anim = frames[varAnimIndex];
		if ((anim[4] & 0x10) > 0 || anim[4] == 4) {
			int a = anim[4] != 4 ? 3 + variantIndex * 4 : 1 + variantIndex * 2;
			
			variant = anim[9 + a];
		}		
	}
	
	// vykona jeden krok animace
	public final void stepAnim(short[] anim) {
		// Each call uses one tick; an entry with ticks 3 lasts three calls, and one with ticks 0
		// is passed over within the same call.
		if (anim == null || anim[0] <= 0) {
			return;
		}
		
		while (--anim[1] == -1) {
			// At the end of the data a pass is counted; a positive repeat count ends the animation
			// once reached, while 0 or less repeats forever.
			if (anim[0] == anim.length) {
				anim[2] += 1;
				if (anim[2] >= anim[3] && anim[3] > 0) {
					// konec animace, zpracovat priznaky
					anim[0] = 0;
					if ((anim[5] & 2) > 0) {
						active = false;			
					} if ((anim[5] & 4) > 0) {
						stop();
					} if ((anim[5] & 0x10) > 0) {
						disableAnim(queuedAnim);
					} if ((anim[5] & 8) > 0) {
						TileDrawer.instance.handleEvent(this);
					}
					if (currentAnim == null || currentAnim[0] == 0) {
						animIndex = -1;
					}
					
					return;
				} else { // nacist celou tabulku animaci znovu
					anim[0] = 9;
					
					// Other modes reset ticks to 0 so the first entry is loaded again within this
					// same call.
					if (anim[4] != 2 && anim[4] != 3) {
						anim[1] = 0;
					}
				}
			} else {
				anim[1] = anim[anim[0]++];
				int dx = 0, dy = 0;
				if (anim[4] != 4) {
					dx = anim[anim[0]++];
					dy = anim[anim[0]++];
				}
				if ((anim[4] & 0x10) > 0 || anim[4] == 4) {
					int index = anim[anim[0]++];
					variant = index;
				}				
								
				// A left/right sprite facing left mirrors dx; facing down mirrors dy.
				if ((variants[variant][0]) == 2 && updateFacing() == 3) {
					dx = -(dx);
				}
				if (variants[variant][0] == 2 && updateFacing() == 2) {
					dy = -(dy);
				}					
				
				// Mode 0 sets the velocity and mode 1 adds to it; other modes leave velocity alone
				// here.
				switch (anim[4] & 0xf) {
					case 0:
						velX = dx;
						velY = dy;
						break;
					case 1:
						velX += dx;
						velY += dy;
						break;
				}
			} 
		}
	}	
	
	// projde celou animaci a ulozi vysledny posun a variantu do anim[6..8]
	public final void applyFrame(int regionIndex) {
		// Walks the whole table once from the current velocity and position without moving the
		// object, storing the net offset in anim[6] and anim[7] and the last variant in anim[8],
		// or -1 if none. In mode 0, entries (2, 3, 0) and (1, -1, 1) give offset (5, 1). Modes 2
		// and 3 also set the object's velocity through setVelocityClamped and write a tick value
		// into the table.
		short[] anim = frames[regionIndex];
		int vx, vy;
		
		// The following values are initialised to their current values
		int x, y, variantOut = -1;
		
		vx = velX;
		vy = velY;
		x = posX;
		y = posY;
		
		int ticks, repeatIndex;
		repeatIndex = 9;
				
		while (repeatIndex != anim.length) {
			if (anim[4] != 4) {
				ticks = anim[repeatIndex++];
			} else {
				ticks = 1;
			}
			
			switch (anim[4] & 0xf) {
				case 0:
					vx = anim[repeatIndex++];
					vy = anim[repeatIndex++];
					break;
				case 1:
					vx += anim[repeatIndex++];
					vy += anim[repeatIndex++];
					break;
				case 2:
				case 3: {
					if (anim[4] == 2) {
						x = anim[repeatIndex++];
						y = anim[repeatIndex++];
					}
					int entry = repeatIndex + 3;
					if ((anim[4] & 0x10) > 0) {
						entry += 1;
					}
					
					if (entry == anim.length) {
						anim[2] += 1;
						if (anim[2] >= anim[3] && anim[3] > 0) {
							vx = 0;
							vy = 0;
							entry = -1;
						} else {
							// jit na zacatek
							entry = 9;
						}
					}
					
					if (entry >= 0) {
						int dx = anim[repeatIndex++];
						int dy = anim[repeatIndex++];

						if (anim[4] == 2) {
							dx = anim[entry + 1] - dx;
							dy = anim[entry + 2] - dy;
						}
						setVelocityClamped(dx, dy);
						
						if (vx != 0) {
							anim[entry] = (short) (anim[repeatIndex] + dx / vx);
						} else {
							anim[entry] = (short) (anim[repeatIndex] + dy / vy);
						}
					}
					break;
				}
			}
			
			if ((anim[4] & 0x10) > 0 || anim[4] == 4) {
				variantOut = anim[repeatIndex++];				
			}					
										
			x += vx * ticks;
			y += vy * ticks;				
		}
		
		anim[6] = (short) (x - posX);
		anim[7] = (short) (y - posY);
		anim[8] = (short) variantOut;
		
	}
	
	/**
	 * The -1 cursor makes stepAnim and isAnimActive ignore the table until it is restarted.
	 */
	public static final void disableAnim(short[] anim) {
		if (anim != null) {
			anim[0] = -1;
		}
	}
	
	/** vraci pravdu, pokud je zadana animace stale ve hre */
	public static final boolean isActive(short[] anim) {
		return isAnimActive(anim);
	}
	
	/**
	 * velX stays within plus or minus maxSpeed and velY within 0 to maxSpeed; with maxSpeed 2, (5,
	 * -3) becomes (2, 0).
	 */
	public final void setVelocityClamped(int x, int y) {
		this.velX = x;
		if (velX > maxSpeed) {
			velX = maxSpeed;
		} else if (velX < -maxSpeed) {
			velX = -maxSpeed;
		}
		this.velY = y;
		if (velY > maxSpeed) {
			velY = maxSpeed;
		} else if (velY < 0) {
			velY = 0;
		}
	}
	
	// zakladni nastaveni atributu bunky do pocatecniho stavu
	public final void reset() {
		maxSpeed = defaultMaxSpeed;
		this.posX = startX;
		this.posY = startY;
		velX = startVelX;
		velY = startVelY;
		// Zeroing cursors and ticks leaves every animation inactive until setAnim is called again.
		if (this.frames != null) {
			for (int i = 0; i < this.frames.length; i++) {
				short[] anim;
				(anim = frames[i])[0] = 0;
				anim[1] = 0;
			}
			animIndex = -1;
		}

	    // Cleared first so facing is derived from the start velocity; needs variants to be loaded.
	    forcedFacing = -1;
	    facing = this.updateFacing();
	}
	
	// jeden z 8 smeru, 0 = nahoru, dale po smeru hodinovych rucicek; -1 pro nulovy vektor
	public static final int directionOf(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return -1;
		}
		// A component under half of the other is dropped: (5, -1) gives 2 (right), while (5, -3)
		// gives 1 (up-right).
		int ax = Math.abs(dx), ay = Math.abs(dy);
		
			// mala slozka se zanedbava
			if (ax < ay >> 1) {
				dx = 0;
			} if (ay < ax >> 1) {
				dy = 0;
			}
			if (dx == 0) {
				return dy < 0 ? 0 : 4;
				
			} else if (dx > 0) {
				if (dy < 0) {
					return 1;
				} else if (dy == 0) {
					return 2;
				} else {
					return 3;
				}
				
			} else {
				if (dy > 0) {
					return 5;
				} else if (dy == 0) {
					return 6;
				} else {
					return 7;
				}
			}
	}
	
	/**
	 * Unit steps matching directionOf; any value outside 0 to 7, including -1, gives -1 here and 1
	 * in dirDeltaY.
	 */
	public static final int dirDeltaX(int dir) {
		switch (dir) {
			case 0:
			case 4:
				return 0;
			case 1:
			case 2:
			case 3:
				return 1;
			default:
				return -1;
		}
	}
	
	public static final int dirDeltaY(int dir) {
		switch (dir) {
			case 0:
			case 1:
			case 7:
				return -1;
			case 2:
			case 6:
				return 0;
			default:
				return 1;
		}
	}
	
	/**
	 * Speed applies to each axis, so direction 3 with speed 2 gives velocity (2, 2).
	 */
	public final void setVelocityFromDir(int dir, int unused, int speed) {
		velX = dirDeltaX(dir) * speed;
		velY = dirDeltaY(dir) * speed;
	}
	
	/** presah vlevo od pozice */
	public final int getLeftBound() {
	    // An out-of-range variant is logged and treated as zero reach.
	    if (variant >= variants.length) {
		System.out.println("ASSERT: spatne zvolena varianta " + variant);
		return 0;
	    }
	    // Facing left swaps the left and right reach.
	    if ((forcedFacing != -1 ? forcedFacing : facing) == 3) {
		return variants[variant][3];
	    }

	    return variants[variant][1];
	}
	
	/** presah nahoru od pozice */
	public final int getTopBound() {
	    if (variant >= variants.length) {
		System.out.println("ASSERT: spatne zvolena varianta " + variant);
		return 0;
	    }

	    // Facing down swaps top and bottom; the stored bottom reach is always used minus 1.
	    if ((forcedFacing != -1 ? forcedFacing : facing) == 2) {
		return this.variants[variant][4] - 1;
	    }

	    return this.variants[variant][2];
	}
	
	/** presah vpravo od pozice */
	public final int getRightBound() { 
	    if (variant >= variants.length) {
		System.out.println("ASSERT: spatne zvolena varianta " + variant);
		return 0;
	    }

	    if ((forcedFacing != -1 ? forcedFacing : facing) == 3) {
		return this.variants[variant][1];
	    }

	    return this.variants[variant][3];
	}
	
	 /** presah dolu od pozice */
	    public final int getBottomBound() { 
	    if (variant >= variants.length) {
		System.out.println("ASSERT: spatne zvolena varianta " + variant);
		return 0;
	    }

	    if ((forcedFacing != -1 ? forcedFacing : facing) == 2) {
		return this.variants[variant][2];
	    }

	    return this.variants[variant][4] - 1;
	}
	
	/**
	 * Must run before readAttributes or copyFrom, which index this array.
	 */
	public static final void initSprites(int length) {
		sprites = new Region[length];
	}
	
	/** prevezme udaje ze zadaneho regionu */
	public final void copyFrom(Region reg) {
		// The index comes from reg and must already lie inside sprites, or nothing is copied.
		spriteIndex = reg.spriteIndex;
		
		if (spriteIndex < 0 || spriteIndex >= sprites.length) {
			throw new IllegalArgumentException("ERROR: sprite index " + spriteIndex + " nenalezen");
		}

		// Variants and pointData are shared by reference; hitTimers, variant, facing and
		// defaultMaxSpeed are not copied.
		resourceIndex = reg.resourceIndex;
		frameOffset = reg.frameOffset;
		loadedLength = reg.loadedLength;
		variants = reg.variants;
		pointData = reg.pointData;
		
		active = reg.active;
		posX = reg.posX;
		posY = reg.posY;
		velX = reg.velX;
		velY = reg.velY;
		startX = reg.startX;
		startY = reg.startY;
		startVelX = reg.startVelX;
		startVelY = reg.startVelY;
		maxSpeed = reg.maxSpeed;
		frameWidth = reg.frameWidth;
		
		points = reg.points;
		lifetime = reg.lifetime;
		// Counts on the template, whatever reg is.
		loadCount = ++sprites[spriteIndex].loadCount;
		
		// prvni instance sdili tabulky animaci s predlohou, dalsi dostanou kopii
		if (loadCount > 1) {
			frames = new short[reg.frames.length][];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new short[reg.frames[i].length];
				System.arraycopy(reg.frames[i], 0, frames[i], 0, frames[i].length);
			}
		} else {
			this.frames = reg.frames;
		}		
	}
	
    public static Region[] sprites;
	
	/** statickou metodou vykresli vsechny regiony dane tabulky */
	public static final void drawAll(Region[] regs, int controlX, int controlY) {
		// Runs from the end, so earlier entries are drawn last and appear on top.
		for (int i = regs.length - 1; i >= 0; i--) {
			regs[i].draw(controlX, controlY);		
		}
	}
	
	/**
	 * For example -1 gives 255.
	 */
	public static final int toUnsigned(byte j) {
		if (j < 0) {
			return j + 256;
		}
		
		return j;
	}
	
	public final void clearHits() {
		// Needs hitTimers from the Region(boolean) constructor.
		for (int i = 0; i < 4; i++) {
			hitTimers[i] = 0;
		}
	}
	
	public final void showPopup(int value) {
		// draw shows it while the timer counts from 15 down to 0.
		popupValue = value;
		popupTimer = 15;
	}
	
}
