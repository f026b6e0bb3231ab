import javax.microedition.lcdui.Graphics;

/**
 * Game screen: scrolling text messages and a two-choice selection screen.
 */
public final class GameScreen extends GameCanvas implements AnimationTable {

	private static boolean active;

	// --text逐渐滚动----
	private static String textMsg;
	private static int msgHeight;
	private static int scrollSpeed;
	private static int scrollAccum;
	private static int marginTop;
	/**
	 * Per-frame scroll step in scrollAccum's fixed-point units.
	 */
	private static int SCROLL_SPEED_slow = GameCanvas.scrollUnit << 1;

	private static boolean gameOver2;
	private static int[] dirDeltaX = {7, 6};
	private static short[][] leftIcons;
	private static int accumY;
	private static String musicTrack;
	private static Sprite[] widgets;
	private static boolean dirty;

	private static void SetMsg(int v, int n) {
		textMsg = v > 0 ? GameCanvas.getText(v) : null;
		scrollSpeed = SCROLL_SPEED_slow;
		// scroll position is kept in 12-bit fixed point
		scrollAccum = 348 << 12;
		// Gap in pixels between repeated copies of the message.
		marginTop = 80;
		widgets[1].layoutText(textMsg, null);
		// Must follow layoutText, which leaves the laid-out width in Sprite.textWidth.
		msgHeight = Sprite.textWidth;
	}

	private static void setMessage(String v, int n) {
		scrollSpeed = SCROLL_SPEED_slow;
		scrollAccum = 348 << 12;
		textMsg = v;
		marginTop = 80;
		widgets[1].layoutText(textMsg, null);
		msgHeight = Sprite.textWidth;
	}

	private static void drawMessage(int n, int n2, int n3) {
		if (textMsg == null) {
			return;
		}
		// Clip to width n2; the full 348x240 clip is restored at the end.
		GameCanvas.gfx.setClip(0, 0, n2, 240);
		widgets[1].setColorIndex(0);
		Sprite sprite = widgets[1];
		Graphics graphics = GameCanvas.gfx;
		sprite.drawText(graphics, textMsg, GameCanvas.fromFixed(scrollAccum), 197, 20, true);
		// repeat the message across the visible width
		for (n = GameCanvas.fromFixed(scrollAccum) + msgHeight + marginTop; n < n2; n += msgHeight + marginTop) {
			Sprite sprite2 = widgets[1];
			Graphics g2 = GameCanvas.gfx;
			sprite2.drawText(g2, textMsg, n, 197, 20, true);
		}
		GameCanvas.gfx.setClip(0, 0, 348, 240);
	}

	private static void updateText(int n) {
		scrollAccum -= scrollSpeed;
		// wrap around once the message has scrolled fully off the left edge
		if (GameCanvas.fromFixed(scrollAccum) + msgHeight < 0) {
			// Adding one period (width plus gap) keeps the tiled copies in step; e.g. width 100
			// and gap 80 shift the text right by 180 pixels.
			scrollAccum += (msgHeight + marginTop) << 12;
		}
	}

	private static void onHandleDebugKey(int gameState) {
		accumY = 0;
		for (int i = 0; i < 2; i++) {
			// Two 174-pixel boxes side by side span the 348-pixel screen.
			MSG_addElement(i * 174, 119, 174, 40, 15, i, 17, i, 6, i, true);
		}
		if (gameState == 0) {
			GameCanvas.playMusic(musicTrack, 2);
			setOrigin(12, -1);
			setPageItems(2, dirDeltaX);
			setSelected(-1, -1);
			gameOver2 = false;
			dirty = true;
		}
		if (gameState == 1) {
			int n = GameCanvas.pollKey();
			if (GameCanvas.repaintAll) {
				gameOver2 = false;
			}
			// With only two choices, either direction key toggles the selection.
			if (n == 3 || n == 4) {
				gameOver2 = !gameOver2;
				dirty = true;
			}

			if (n == 18 || n == 5 || n == 11) {
				setFlagBit(gameOver2, 1);
				setFlagBit(gameOver2, 0);
				setCursor(4, 5);
				push(4);
			}
		}
		if (gameState == 2) {
			// Redraw only when the choice changed or a full repaint is requested.
			if (dirty | GameCanvas.repaintAll) {
				GameCanvas.gfx.setColor(0xADB4BC);
				GameCanvas.fillRect(0, 0, 348, 240);
				drawIndicator(gameOver2 ? 1 : 0, 174, 120);
				dirty = false;
			}
		}
	}
}
