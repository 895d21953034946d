import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling tile map with 6-pixel cells drawn into a ring buffer; shiftX and shiftY mark where the
 * view's first cell sits in the buffer, so small scrolls redraw only one edge.
 */
public final class TileMap {
	
	private int mapWidth, mapHeight;
	private byte[] tiles, tileAttributes, cornerMasks, edgeFlags;
	private int[] tileFrames;
	
	public static Image tileImage;
	private static Image buffer;
	private static Graphics bufferGraphics;
	
	public static int tileSize;
	private int emptyTile;
	
	private int cellX, cellY;
	private int minColumn, minRow, maxColumn, maxRow;
	private int shiftX, shiftY, viewColumns, viewRows;
	
	public int pixelWidth, pixelHeight, offset, cellColumn, cellRow;
	public int viewWidth;
	private final int viewHeight;
	
	public static final void createBuffer(int width, int height) {
		// Buffer sides are whole 6-pixel cells; for a 176-pixel width, (180/6 + 2 - 1) * 6 = 186
		// pixels.
		buffer = Image.createImage(6 * ((((width + 3 + 1) / 6) + 2) - 1), 6 * ((((height + 3 + 1)/6) + 2) - 1));
		bufferGraphics = buffer.getGraphics();
		tileImage = GMIDlet.images[6];
		// The tile sheet is 6 cells wide, so tileSize is the width of one cell in pixels.
		tileSize = tileImage.getWidth() / 6;
	}
	
	/**
	 * Result is in 0..b-1 for any a; b must be positive or the loop never ends.
	 */
	public static final int wrap(int a, int b) { // wrap around, used when drawing tiles and checking tile collisions
		while (a < 0) { a += b; }
		if (a >= b) { a %= b; }
		return a;
	}
	
	public TileMap(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}
	
	/**
	 * Moves the view to the given pixel position and redraws the affected cells of the buffer.
	 * 
	 * @return true if the buffer was redrawn because the view moved to another cell
	 */
	public final boolean scrollTo(int x, int y) {
		x += offset;

		int oldX = cellX, oldY = cellY;
		// Cell coordinates come from integer division, so negative positions round toward zero.
		this.cellX = x / 6;
		this.cellY = y / 6;

		if (cellX < minColumn) {
			cellX = minColumn;
		}
		if (cellY < minRow) {
			cellY = minRow;
		}
		if (cellX > maxColumn) {
			cellX = maxColumn;
		}
		if (cellY > maxRow) {
			cellY = maxRow;
		}

		int colOffset = cellX - oldX, rowOffset = cellY - oldY;
		
		if (colOffset == 0 && rowOffset == 0) {
			return false; // cell didn't move, no need to redraw
		}
		
		int maxX = cellX + viewColumns, maxY = cellY + viewRows;
		
		// A move of one cell in each direction rotates the ring buffer and redraws only the new
		// edge rows and columns; bigger jumps reset the rotation and redraw everything.
		if (Math.abs(colOffset) < 2 && Math.abs(rowOffset) < 2) {
			shiftX = wrap(shiftX + colOffset, viewColumns);
			shiftY = wrap(shiftY + rowOffset, viewRows);
			
			if (rowOffset > 0) { // moved south, only draw south border
				for (int x2 = cellX; x2 < maxX; x2++) {
					drawCell(x2, maxY - 1);
				}
			}

			if (rowOffset < 0) { // moved north, only draw north border
				for (int x2 = cellX; x2 < maxX; x2++) {
					drawCell(x2, cellY);
				}
			}

			if (colOffset > 0) { // moved east, only draw east border
				for (int y2 = cellY; y2 < maxY; y2++) {
					drawCell(maxX - 1, y2);
				}
			}

			if (colOffset < 0) { // moved west, only draw west border
				for (int y2 = cellY; y2 < maxY; y2++) {
					drawCell(cellX, y2);
				}
			}
			return true; // map was redrawn
		}

		shiftX = shiftY = 0;
		for (int x2 = cellX; x2 < maxX; x2++) {
			for (int y2 = cellY; y2 < maxY; y2++) {
				drawCell(x2, y2);
			}
		}
		return true; // full map redraw
	}
	
	public final void drawBuffer(int x, int y) {
		x += offset;
		
		x -= 6 * cellX;
		y -= 6 * cellY;

		// The buffer is drawn as up to four pieces because the rotated ring wraps at its right and
		// bottom edges.
		final int
		width2 = Math.min(viewWidth, 6 * (viewColumns - shiftX) - x),
		height2 = Math.min(viewHeight, 6 * (viewRows - shiftY) - y),
		x2 = viewWidth - width2,
		y2 = viewHeight - height2;
		
		if (width2 > 0 && height2 > 0) { // top left
			GMIDlet.graphics.setClip(0, 0, width2, height2);
			GMIDlet.graphics.drawImage(buffer, -(x + (6 * shiftX)), -(y + (6 * shiftY)), 20);
		}

		if (x2 > 0 && height2 > 0) { // top right
			GMIDlet.graphics.setClip(width2, 0, x2, height2);
			GMIDlet.graphics.drawImage(buffer, width2, -(y + (6 * shiftY)), 20);
		}

		if (width2 > 0 && y2 > 0) { // bottom left
			GMIDlet.graphics.setClip(0, height2, width2, y2);
			GMIDlet.graphics.drawImage(buffer, -(x + (6 * shiftX)), height2, 20);
		}

		if (x2 > 0 && y2 > 0) { // bottom right
			GMIDlet.graphics.setClip(width2, height2, x2, y2);
			GMIDlet.graphics.drawImage(buffer, width2, height2, 20);
		}
	}

	private void drawCell(int x, int y) {
		final int tile = Region.toUnsigned(tiles[wrap(x, mapWidth) + (wrap(y, mapHeight) * mapWidth)]);
		
		x = wrap(x - cellX + shiftX, viewColumns) * 6;
		y = wrap(y - cellY + shiftY, viewRows) * 6;

		// Tile 0 maps to the blank frame just past the sheet's last frame, tiles 1 and 2 to frames
		// 0 and 1, and higher tiles to their current animation frame offset by 2.
		final int i = ((tile == 0) ? emptyTile : ((tile > 2) ? (2 + tileFrames[tile - 3]) : (tile - 1)));
		bufferGraphics.setClip(x, y, 6, 6);
		bufferGraphics.drawImage(tileImage, x - ((i % tileSize) * 6), y - ((i/tileSize) * 6), 20);
	}
	
	public final int getCollisionFlags(int x, int y) {
		int result = 0;
		
		int cellX2 = (x + offset) / 6, cellY2 = y / 6;
		
		if (!isInBounds(cellX2, cellY2)) {
			return 0;
		}
		
		cellX2 = wrap(cellX2, mapWidth);
		cellY2 = wrap(cellY2, mapHeight);

		final int tile = Region.toUnsigned(tiles[cellX2 + (cellY2 * mapWidth)]);
		final int cornerMask = cornerMasks[tile];
			
		// A non-zero corner mask packs four 2-bit flags, one per 3x3 quarter: top-left, top-right,
		// bottom-left, bottom-right.
		if (cornerMask != 0) {
			x = wrap(x + offset - (cellX2 * 6), 6);
			y = wrap(y - (cellY2 * 6), 6);
			
			// check the cell's 4 corners
			if (x < 3 && y < 3) {
				result |= cornerMask & 3;
			}

			final int corner2 = cornerMask >> 2;
			if (x >= 3 && y < 3) {
				result |= corner2 & 3;
			}

			final int corner3 = corner2 >> 2;
			if (x < 3 && y >= 3) {
				result |= corner3 & 3;
			}

			final int corner4 = corner3 >> 2;
			if (x >= 3 && y >= 3) {
				result |= corner4 & 3;
			}
		}
		else {
			result = tileAttributes[tile] & 127;
		}

		return result;
	}
	
	public final int checkCollision(Region region, boolean pushIfFalse) {
		int result = 0;
		
		// Cell bounds use 6-pixel cells, the bounds* values 3-pixel quarter cells, so corner tiles
		// are tested quarter by quarter.
		final int
		cellX1 = (region.posX + offset - region.getLeftBound()) / 6,
		cellX2 = (region.posX + offset + region.getRightBound()) / 6,
		cellY1 = (region.posY - region.getTopBound()) / 6,
		cellY2 = (region.posY + region.getBottomBound()) / 6,
		boundsX1 = (region.posX + offset - region.getLeftBound()) / 3,
		boundsX2 = (region.posX + offset + region.getRightBound()) / 3,
		boundsY1 = (region.posY - region.getTopBound()) / 3,
		boundsY2 = (region.posY + region.getBottomBound()) / 3;

		for (int x1 = cellX1; x1 <= cellX2; x1++) {
			for (int y1 = cellY1; y1 <= cellY2; y1++) {
				if (isInBounds(x1, y1)) {
					// cellColumn and cellRow end up holding the last in-bounds cell visited.
					this.cellColumn = wrap(x1, mapWidth);
					this.cellRow = wrap(y1, mapHeight);
					
					int tileFlags = 0;
					
					final int cornerMask = cornerMasks[Region.toUnsigned(tiles[cellColumn + (cellRow * mapWidth)])];
					if (cornerMask != 0) { // map tile has been broken up into 4 corners with their own flags
						final int subX = cellColumn << 1; // divide cell into the quarter corners
						final int subY = cellRow << 1;
						
						// check cell's 1st quarter / sub-cell
						if (subY >= boundsY1 && subY <= boundsY2 && subX >= boundsX1 && subX <= boundsX2) {
							result |= cornerMask & 3;
						}

						// check cell's 2nd quarter / sub-cell
						final int corner2 = cornerMask >> 2;
						if (subY >= boundsY1 && subY <= boundsY2 && subX + 1 >= boundsX1 && subX + 1 <= boundsX2) {
							result |= corner2 & 3;
						}

						// check cell's 3rd quarter / sub-cell
						final int corner3 = corner2 >> 2;
						if (subY + 1 >= boundsY1 && subY + 1 <= boundsY2 && subX >= boundsX1 && subX <= boundsX2) {
							result |= corner3 & 3;
						}

						// check cell's 4th quarter / sub-cell
						final int corner4 = corner3 >> 2;
						if (subY + 1 >= boundsY1 && subY + 1 <= boundsY2 && subX + 1 >= boundsX1 && subX + 1 <= boundsX2) {
							result |= corner4 & 3;
						}
					}
					else { // whole cell uses the tile's attributes
						tileFlags = tileAttributes[Region.toUnsigned(tiles[cellColumn + (cellRow * mapWidth)])];
						result |= tileFlags;
					}
				}
			}
		}

		// Flags are accumulated into the region, never cleared here.
		region.flags |= result;
		return result;
	}
	
	public final void load(DataInputStream in) throws IOException {
		// read map dimensions
		mapWidth = in.readShort();
		mapHeight = in.readShort();

		// read map
		this.tiles = new byte[mapWidth * mapHeight];
		in.readFully(tiles);

		// read tile animations list
		int tilesWithAnimations = Region.toUnsigned(in.readByte());
		// The byte gives the highest tile id minus 3; tileFrames has one entry per tile from id 3
		// upward.
		final int animatedTileIndex = Region.toUnsigned(in.readByte()) + 1;

		// Index of the blank frame, one past the last 6x6 frame in the sheet.
		emptyTile = (tileImage.getWidth() * tileImage.getHeight()) / 36;

		this.tileFrames = new int[animatedTileIndex];

		while (tilesWithAnimations > 0) { // for each animated tile
			final int frame = in.readShort() - 3;
			int index = Region.toUnsigned(in.readByte()) - 3;
			tileFrames[index] = frame;
			tilesWithAnimations--;
		}

		// setup map attributes
		final int defaultTileAttributes = in.readByte();
		this.tileAttributes = new byte[animatedTileIndex + 3];
		this.cornerMasks = new byte[animatedTileIndex + 3];
		this.edgeFlags = new byte[animatedTileIndex + 3];
		
		for (int index = tileAttributes.length - 1; index >= 0; index--) {
			tileAttributes[index] = (byte)defaultTileAttributes;
		}
		
		// Tiles 0 to 2 never carry attributes, whatever the default.
		tileAttributes[0] = 0; // no attributes
		tileAttributes[1] = 0; // no attributes
		tileAttributes[2] = 0; // no attributes
		
		// set tile attributes
		int numSpritesWithAttributes = in.readShort();
		while (numSpritesWithAttributes-- > 0) {
			int index = Region.toUnsigned(in.readByte());
			int flags = in.readByte();
			tileAttributes[index] = (byte)flags;
		}

		// set tile corner masks
		int tilesWithSpecialCorners = in.readShort();
		while (tilesWithSpecialCorners-- > 0) {
			int index = Region.toUnsigned(in.readByte());
			int mask = in.readByte();
			cornerMasks[index] = (byte)mask;
		}
		
		int tilesWithSpecialEdges = in.readShort();
		while (tilesWithSpecialEdges-- > 0) {
			int index = Region.toUnsigned(in.readByte());
			int collidableFlags = in.readByte();
			edgeFlags[index] = (byte)collidableFlags;
		}
	}
	
	public final void setBounds(int minX, int minY, int maxX, int maxY) {		
		final int w = (maxX - minX) * mapWidth, h = (maxY - minY) * mapHeight;
		pixelWidth = w * 6;
		pixelHeight = h * 6;
		// width and height of map when virtually bound by accessible regions
		
		viewColumns = 1 + ((viewWidth + 3 + 1) / 6);
		viewRows = 1 + ((viewHeight + 3 + 1) / 6);
		
		if (viewColumns > w) {
			viewColumns = w;
		}
		if (viewRows > h) {
			viewRows = h;
		}

		this.minColumn = minX * mapWidth;
		this.minRow = minY * mapHeight;
		this.maxColumn = maxX * mapWidth - viewColumns;
		this.maxRow = maxY * mapHeight - viewRows;
		// Forces the next scrollTo to see a large move and redraw the whole buffer.
		cellX = -1 << 30;
	}
	
	private boolean isInBounds(int x, int y) {
		return (x >= minColumn && x < maxColumn + viewColumns && y >= minRow && y < maxRow + viewRows);
	}
	
	/**
	 * Looks for a tile with attribute flag 32 in the cell row containing (x, y),
	 * checking the column left of, at and right of x.
	 * 
	 * @return The x-coordinate of the centre of the first such cell, if found; Integer.MAX_VALUE otherwise.
	 */
	public final int findLadderX(int x, int y) {
		int result = Integer.MAX_VALUE;

		final int cellX2 = (x + offset) / 6, cellY2 = y / 6;

		if (!isInBounds(cellX2, cellY2)) {
			return result;
		}

		x = wrap(cellX2, mapWidth);
		y = wrap(cellY2, mapHeight);
		final int index = (y * mapWidth);

		// Look left, center and right of (x, y).
		for (int index2 = x - 1; index2 <= x + 1; index2++) {
			// The left and right columns wrap around within the row, as the map does.
			if ((tileAttributes[Region.toUnsigned(tiles[wrap(index2, mapWidth) + index])] & 32) != 0) {
				x = (index2 * 6) - offset;
				result = x + 3;
				break;
			}
		}

		return result;
	}
}
