/*
 * Describes one menu element whose type number picks how it is drawn and measured. paint,
 * getHeight and getWidth each switch on the same type codes over a value that may be a string, a
 * string array, a nested widget or widget array, sprite bytes or a Region, and otherwise fall back
 * to text ids in indices looked up in GameCanvas.texts. An optional header line from headerIndex
 * sits above the body in font 1, and both measuring methods account for it. For types 0 and 1, a
 * Widget value or one entry of a Widget array chosen by index is measured in place of the outer
 * widget.
 */
import javax.microedition.lcdui.Graphics;

public final class Widget {
	
	public final int type;
	/**
	 * Ids into GameCanvas.texts; left null when a single-id constructor gets a negative id.
	 */
	public int[] indices;
	public final Object value;
	public int marginTop = 3, offsetX = 0;
	/**
	 * -1 means no header line; every constructor starts it there.
	 */
	public int headerIndex;
	/**
	 * Picks the entry of a String[], Widget[] or indices array to show; for type 7 it is instead
	 * the pixel offset of the right-aligned text.
	 */
	public int index;
	public int fontId;
	/**
	 * Read only when painting type 6, so it must be set before such a widget is painted.
	 */
	public Menu menu;
	
	public boolean modified;
	
	public Widget(int type, int[] indices, Object value) {
		this.type = type;
		this.indices = indices;
		this.value = value;
		
		this.headerIndex = -1;
		
		configure(type);
	}
	
	/**
	 * A negative id leaves indices null, so only value is drawn.
	 */
	public Widget(int type, int i, Object value) {
		this.type = type;
		
		if (i >= 0) {
			indices = new int[1];
			indices[0] = i;
		}
		
		this.value = value;
		this.headerIndex = -1;
		configure(type);
	}
	
	public Widget(int type, int i) {
		this.type = type;
		
		if (i >= 0) {
			indices = new int[1];
			indices[0] = i;
		}
		
		this.value = null;
		this.headerIndex = -1;
		configure(type);
	}
	
	/**
	 * Builds a two-column row: left text starts at offsetX and right text ends at offsetX + index.
	 * For example, offset 100 stores index 99. configure is not called, so fontId stays 0.
	 */
	public Widget(int type, String left, String right, int offset) {
		this.type = type;
		
		this.value = new String[] {left, right};
		this.indices = null;
		
		this.index = offset;
		this.index--;
		
		this.headerIndex = -1;
	}
	
	/**
	 * Type 0 uses font 0 and every other type uses font 1. Type 6 also resets its Region and marks
	 * it running, so value must already be a Region when the constructor runs.
	 */
	private final void configure(int type) {
		
		switch (type) {
		case 0:
			fontId = 0;
			break;

		case 6:
			((Region)value).reset();
			((Region)value).running = true;
			fontId = 1;
			break;

		case 10:
			fontId = 1;
			break;

		default:
			fontId = 1;
			break;
		}
	}

	/**
	 * A header text from headerIndex shifts the body down by one font-1 line plus 2 pixels; the
	 * shift is undone at the end so the caller's translation is unchanged.
	 */
	public final void paint(Graphics g, int anchor) {
		int textHeight = 0;
		
		if (headerIndex != -1) {
			textHeight = GMIDlet.fontHeight(1) + 2;
			
			GMIDlet.drawString(1, GameCanvas.texts[headerIndex], offsetX, marginTop, anchor);
			// Shifts the body below the header; every exit path translates back by textHeight.
			g.translate(0, textHeight);
		}

		if (value != null) {
			switch(type) {

			case 0:
				if (value instanceof String) {
					GMIDlet.drawString(fontId, (String)value, offsetX, marginTop, anchor);
				}
				else if (value instanceof String[]) {
					GMIDlet.drawString(fontId, ((String[])value)[index], offsetX, marginTop, anchor);
				}
				else if (value instanceof Widget) {
					((Widget)value).paint(g, anchor);
				}
				else {
					((Widget[])value)[index].paint(g, anchor);
				}
				break;

			case 1:
				GMIDlet.drawString(fontId, ((String)value), offsetX, marginTop, anchor);
				break;
				
			case 4:
				if (value instanceof byte[]) {
					if (((byte[])value).length == 2) {
						GMIDlet.drawStoredImage(((byte[])value)[0], offsetX, marginTop, ((byte[])value)[1]);
					}
					else {
						GMIDlet.drawSprite(((byte[])value)[0], offsetX, marginTop, ((byte[])value)[1], ((byte[])value)[2], ((byte[])value)[3], ((byte[])value)[4]);
					}
				}
				break;

			case 6:
				// With menu.animated false, the region is drawn without advancing.
				if (menu.animated) {
					((Region)value).update();
				}
				// Region.draw is given absolute coordinates, so the translation is removed for the
				// call and then restored.
				final int tx = g.getTranslateX(), ty = g.getTranslateY();
				g.translate(-tx, -ty);
				((Region)value).draw(tx + offsetX, ty + marginTop);
				g.translate(tx, ty);
				break;

			case 7:
				final String[] pair = (String[])value;
				
				// 0x14 is TOP|LEFT and 0x18 is TOP|RIGHT, so the second string ends at offsetX +
				// index.
				GMIDlet.drawString(fontId, pair[0], offsetX, marginTop, 0x14);
				GMIDlet.drawString(fontId, pair[1], offsetX + index, marginTop, 0x18);
				break;

			case 8:
				// Lines step by the font height minus 1, which is tighter than the font height
				// plus 2 per line that getHeight counts.
				int y = marginTop, height = GMIDlet.fontHeight(fontId) - 1;
				for (int i = 0; i < ((String[])value).length; i++) {
					GMIDlet.drawString(fontId, ((String[])value)[i], offsetX, y, anchor);
					y += height;
				}
				break;

			case 9:
				final Widget[] child = (Widget[])value;
				// Children are laid out left to right; the final translate returns x to its
				// starting value, so the caller sees no horizontal shift.
				final int ox2 = g.getTranslateX();
				for (int i = 0; i < child.length; i++) {
					final Widget w = child[i];
					w.paint(g, anchor);
					g.translate(w.getWidth(), 0);
				}
				g.translate(ox2 - g.getTranslateX(), 0);
				break;

			case 10:
				TileDrawer.drawIcon(offsetX, marginTop, ((byte[])value)[0]);
				break;
			}

			// A nested widget has already painted itself, so the indices text is skipped, but the
			// header shift is still undone.
			if (type == 0 && (value instanceof Widget || value instanceof Widget[])) {
				g.translate(0, -textHeight);
				return;
			}
		}
		
		if (indices != null) {
			switch (type) {
			
			case 0:
				// With only one id, or with index past the end, the first id is shown.
				if (indices.length > 1 && index < indices.length) {
					GMIDlet.drawString(fontId, GameCanvas.texts[indices[index]], offsetX, marginTop, anchor);
				}
				else {
					GMIDlet.drawString(fontId, GameCanvas.texts[indices[0]], offsetX, marginTop, anchor);
				}
				break;
			
			case 1:
				GMIDlet.drawString(fontId, GameCanvas.texts[indices[0]], offsetX, marginTop, anchor);
				break;
			
			case 8:
				int yOffset = 0;
				int add = GMIDlet.fontHeight(fontId) - 1;
				for (int i = 0; i < indices.length; i++) {
					GMIDlet.drawString(fontId, GameCanvas.texts[indices[i]], offsetX, marginTop + yOffset, anchor);
					yOffset += add;
				}
				break;
			}
		}
		
		g.translate(0, -textHeight);
	}
	
	public final boolean isSelectable() {
		return (type == 3 || type == 0 || type == 8);
	}
	
	/**
	 * The header line is measured in font 1, the font that paint draws it in.
	 */
	public final int getHeight() {
		int result = 0;
		
		if (headerIndex != -1) {
			// The header line is measured in font 1, the font paint draws it in.
			result = GMIDlet.fontHeight(1) + 2;
		}
		
		if (value != null) {
			switch(type) {

			case 0:
			case 1:
				if (value instanceof Widget) {
					return result + ((Widget)value).getHeight();
				}
				if (value instanceof Widget[]) {
					return result + ((Widget[])value)[index].getHeight();
				}
				return result + GMIDlet.fontHeight(fontId);

			case 4:
				// The label-and-sprite pair that getWidth reads is measured by its sprite data.
				final Object data = value instanceof Object[] ? ((Object[])value)[1] : value;
				if (data instanceof byte[]) {
					if (((byte[])data).length == 2) {
						return result + GMIDlet.imageHeight(((byte[])data)[0]);
					}
					// For sprite strips, the image height is divided by data[2]; for example,
					// height 48 with data[2] of 4 gives 12.
					return result + GMIDlet.imageHeight(((byte[])data)[0]) / ((byte[])data)[2];
				}
				// anything else falls through to the region case
			
			case 6:
				// Reached by type 6 and by type 4 values that hold no byte[] data; both then must be
				// Region instances.
				return result - ((Region)value).getTopBound() + ((Region)value).getBottomBound();
				
			case 7:
				// Two-column rows count 2 pixels less than a plain text line.
				result -= 2;
				if (value instanceof Widget) {
					return result + ((Widget)value).getHeight();
				}
				if (value instanceof Widget[]) {
					return result + ((Widget[])value)[index].getHeight();
				}
				return result + GMIDlet.fontHeight(fontId);

			case 8:
				return result + (((String[])value).length * (GMIDlet.fontHeight(fontId) + 2));

			case 9:
				int max = 0;
				final Widget[] children = (Widget[])value;
				for (int i = 0; i < children.length; i++) {
					final int h;
					if ((h = children[i].getHeight()) > max) {
						max = h;
					}
				}
				return result + max;

			case 10:
				// setVariant changes the shared coin sprite before its bounds are read, and the
				// sprite keeps that variant afterward.
				TileDrawer.coin.setVariant(((byte[])value)[0], 0);
				return result + (TileDrawer.coin.getTopBound() + TileDrawer.coin.getBottomBound());
			}
		}
		
		if (indices != null) {
			switch (type) {
			
			case 0:
			case 1:
				return result + GMIDlet.fontHeight(fontId);
				
			case 8:
				return result + indices.length * (GMIDlet.fontHeight(fontId) + 2);
			}
		}
		
		return result;
	}
	
	public final int getWidth() {
		int result = 0;
		
		switch(type) {
		
		case 0:
		case 1:
			if (value != null) {
				if (value instanceof String) {
					result = GMIDlet.stringWidth(fontId, (String)value);
				}
				else if (value instanceof String[]) {
					result = GMIDlet.stringWidth(fontId, ((String[])value)[index]);
				}
				else if (value instanceof Widget) {
					result = ((Widget)value).getWidth();
				}
				else if (value instanceof Widget[]) {
					result = ((Widget[])value)[index].getWidth();
				}
			}
			else if (indices != null) {
				if (indices.length > 1 && index < indices.length) {
					result = GMIDlet.stringWidth(fontId, GameCanvas.texts[indices[index]]);
				}
				else {
					result = GMIDlet.stringWidth(fontId, GameCanvas.texts[indices[0]]);
				}
			}
			break;
			
		case 4:
			if (value != null) {
				int left = 0;
				final byte[] data;
				
				if (value instanceof byte[]) {
					data = (byte[])value;
				}
				else {
					// An Object[] value holds a label string and sprite bytes; the label width is
					// added before the image width.
					left = GMIDlet.stringWidth(fontId, (String)((Object[])value)[0]);
					data = (byte[])(((Object[])value)[1]);
				}
				
				if (data.length == 2) {
					result =  left + GMIDlet.imageWidth(data[0]);
				}
				else {
					// Unlike getHeight, the image width here is divided by data[1].
					result = left + GMIDlet.imageWidth(data[0]) / data[1];
				}
			}
			break;
			
		case 8:
			if (value != null) {
				final String[] s = ((String[])value);
				for (int i = 0; i < s.length; i++) {
					result = Math.max(result, GMIDlet.stringWidth(fontId, s[i]));
				}
			}
			break;

		case 9:
			final Widget[] children = (Widget[])value;
			for (int i = 0; i < children.length; i++) {
				result = result + children[i].getWidth();
			}
			break;
			
		case 10:
			TileDrawer.coin.setVariant(((byte[])value)[0], 0); 
			// Adds 4 pixels of padding beyond the coin's bounds.
			result = TileDrawer.coin.getLeftBound() + TileDrawer.coin.getRightBound() + 4;
			break;
		}
		
		if (headerIndex != -1) {
			// The widget is at least as wide as its header text.
			result = Math.max(result, GMIDlet.stringWidth(1, GameCanvas.texts[headerIndex]));
		}
		
		return result;
	}
}
