import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every drawing method here shares one camera, one selection and one text
 * buffer.
 */
public final class GameScreen extends GameCanvas implements AnimationTable
{
    private static int frameCounter;
    static int sceneId;
    private static boolean enabled;
    private static int[] buttonIdsA = {221, 222, 224, 219, 223, 220};
    private static String captionA;
    private static String attackText;
    private static String captionB;
    private static String hudLabelD;
    private static String captionC;
    private static String hudLabelF;
    private static String armorText;
    /**
     * cameraX is the index of the first visible slot and cameraY is how many slots fit in the
     * window.
     */
    private static int cameraX = 0;
    private static int cameraY = 4;
    private static int level;
    private static int currentSelection2;
    private static int[] idTableA = {15, 17, 18, 417};
    private static int[] idTableB = {421, 422};
    private static int[][] costs;
    private static short[][] shortGrid;
    static int rowBase;
    static final int fixedLimit;
    private static byte[] unitTypes;
    private static byte[] tableSelectors;
    private static String[] labels;
    private static byte[] gearAux;
    private static int[] valueTable;
    static int currentIndex;
    private static StringBuffer textBuffer;
    private static String cancelText;
    private static boolean blinkA;
    private static boolean blinkB;
    private static boolean button3Held;
    private static boolean button4Held;
    private static int button3OffsetY;
    private static int button3OffsetX;
    private static int button4OffsetY;
    private static int button4OffsetX;
    private static SpriteSheet[] widgets;
    static SpriteSheet[] sprites;

    private static void drawInfoPanel(int i)
    {
        int[] is = new int[4];
        sprites[2].getFrameBounds(78, 0, is, 0);
        // Shift binds looser than minus, so this centres the frame in 348 px and moves it 4 left;
        // a width of 100 gives (248 >> 1) - 4 = 120.
        int j = (348 - is[2] >> 1) - 4;
        int k = i + 30;
        GameCanvas.resetClip(-1726934767);
        GameCanvas.fillBox(GameCanvas.screenGfx, j + is[0], k + is[1], is[2], is[3]);
        sprites[2].draw(GameCanvas.screenGfx, 78, j, k, 0, 0, 0);
        sprites[2].draw(GameCanvas.screenGfx, 40 + unitTypes[currentIndex], 20, i + 34, 0, 0, 0);
        sprites[34].draw(GameCanvas.screenGfx, gearAux[currentIndex], 288, i + 34, 0, 0, 0);
        // The copy two pixels lower is drawn first so the second call lies over it.
        drawEdges(tableSelectors[currentIndex], 174, i + 82, 5329233, true);
        drawEdges(tableSelectors[currentIndex], 174, i + 80, 13520977, true);
        if(!blinkA)
            sprites[13].draw(screenGfx, 0, 64, 80, 0, 0, 0);
        else
        {
            int l = sprites[13].frameCount(1);
            // The arrow animation advances one frame per two ticks of slotZ and wraps on the frame
            // count, which must not be zero.
            int i1 = slotZ / 2 % l;
            sprites[13].draw(screenGfx, 0, i1, 64, 80, 0, 0, 0);
        }
        if(!blinkB)
            sprites[13].draw(screenGfx, 1, 278, 80, 0, 0, 0);
        else
        {
            int j1 = sprites[13].frameCount(1);
            int k1 = slotZ / 2 % j1;
            sprites[13].draw(screenGfx, 1, k1, 278, 80, 0, 0, 0);
        }
        // This reuses the bounds array, overwriting the frame-0 bounds, while keeping the j, k
        // origin computed above.
        sprites[2].getFrameBounds(78, 1, is, 0);
        screenGfx.setColor(3355443);
        screenGfx.fillRoundRect(j + is[0], k + is[1], is[2], is[3], 5, 5);
        widgets[1].setAnchor(3);
        widgets[1].drawText(screenGfx, labels[currentIndex], 174, i + 120, 17, true);
        widgets[1].setAnchor(3);
        widgets[1].drawText(screenGfx, captionA, 80, i + 136, 20, true);
        widgets[1].setAnchor(0);
        widgets[1].drawText(screenGfx, attackText, 210, i + 136, 20, true);
        widgets[1].setAnchor(3);
        widgets[1].drawText(screenGfx, armorText, 80, i + 151, 20, true);
        widgets[1].setAnchor(0);
        // formatTime fills textBuffer, so it must run before the buffer is read on the next line.
        formatTime(getRecord(unitTypes[currentIndex], 0), true, true, false);
        widgets[1].drawText(screenGfx, textBuffer.toString(), 210, i + 151, 20, true);
        widgets[1].setAnchor(3);
        widgets[1].drawText(screenGfx, captionB, 80, i + 166, 20, true);
        widgets[1].setAnchor(0);
        widgets[1].drawText(screenGfx, hudLabelD, 210, i + 166, 20, true);
        widgets[1].setAnchor(3);
        widgets[1].drawText(screenGfx, captionC, 80, i + 181, 20, true);
        widgets[1].setAnchor(0);
        widgets[1].drawText(screenGfx, hudLabelF, 210, i + 181, 20, true);
    }

    /**
     * This is the wide layout: labels at x 40 and values at x 200.
     */
    private static void openPanel(int i, int j, int k) {
		drawStatBlock(40, 200, 125, -1, -1, false);
	}

	/**
	 * In the compact layout both columns share x 207, so the second column only separates by its
	 * row position.
	 */
	private static void showPanelCompact(int i, int j, int k, boolean flag) {
		drawStatBlock(207, 207, 71, -1, -1, true);
	}

	private static void drawStatBlock(int labelX, int valueX, int rowY, int bonusA, int bonusB, boolean useBonus)
    {
        int j3 = rowY;
        int i3 = costs[statRowIndex(level, 0)][8];
        // Scaling by 10 leaves three digits for the split below; a cost of 123 becomes 1230 and
        // prints as 12, cancelText, 3, 0.
        i3 *= 10;
        if(useBonus)
        {
            // A positive bonusA overrides the slot sum, and integer division truncates: 1230 * 15
            // / 100 is 184, leaving 1046.
            if(bonusA > 0)
                i3 -= (i3 * bonusA) / 100;
            else
                i3 -= (i3 * sumCostOfSlots(level, 0, -1, -1)) / 100;
            // The anchor picks the value style: sum above bonusA gives 3, below gives 2, and equal
            // or no bonus gives 1.
            if(bonusA > 0 && sumCostOfSlots(level, 0, -1, -1) > bonusA)
                widgets[2].setAnchor(3);
            else if(sumCostOfSlots(level, 0, -1, -1) < bonusA)
                widgets[2].setAnchor(2);
            else
                widgets[2].setAnchor(1);
        } else
        {
            widgets[2].setAnchor(1);
        }
        widgets[1].setAnchor(1);
        widgets[1].drawText(screenGfx, GameCanvas.getText(buttonIdsA[0]), labelX, rowY, 20, true);
        // The shared buffer is cleared before each value, or the previous row's text would remain.
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(i3 / 100);
        textBuffer.append(cancelText);
        textBuffer.append(i3 % 100 / 10);
        textBuffer.append(i3 % 10);
        textBuffer.append(" ");
        textBuffer.append(GameCanvas.getText(37));
        widgets[2].drawText(screenGfx, textBuffer.toString(), labelX + 88, rowY, 20, true);
        i3 = costs[statRowIndex(level, 0)][0];
        if(useBonus)
        {
            // Unlike the first row, this bonus raises the value.
            if(bonusB > 0)
                i3 += (i3 * bonusB) / 100;
            else
                i3 += (i3 * sumCostOfSlots(level, 3, -1, -1)) / 100;
            if(bonusA > 0 && sumCostOfSlots(level, 3, -1, -1) > bonusB)
                widgets[2].setAnchor(3);
            else if(sumCostOfSlots(level, 3, -1, -1) < bonusB)
                widgets[2].setAnchor(2);
            else
                widgets[2].setAnchor(1);
        } else
        {
            widgets[2].setAnchor(1);
        }
        rowY += 18;
        widgets[1].setAnchor(1);
        widgets[1].drawText(screenGfx, GameCanvas.getText(buttonIdsA[1]), labelX, rowY, 20, true);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(String.valueOf(getBestCost(i3)));
        textBuffer.append(" ");
        textBuffer.append(GameCanvas.getText(34));
        widgets[2].drawText(screenGfx, textBuffer.toString(), labelX + 88, rowY, 20, true);
        i3 = costs[statRowIndex(level, 0)][9];
        if(useBonus)
        {
            if(bonusB > 0)
                i3 += (i3 * bonusB) / 100;
            else
                i3 += (i3 * sumCostOfSlots(level, 3, -1, -1)) / 100;
            if(bonusA > 0 && sumCostOfSlots(level, 3, -1, -1) > bonusB)
                widgets[2].setAnchor(3);
            else if(sumCostOfSlots(level, 3, -1, -1) < bonusB)
                widgets[2].setAnchor(2);
            else
                widgets[2].setAnchor(1);
        } else
        {
            widgets[2].setAnchor(1);
        }
        rowY += 18;
        widgets[1].setAnchor(1);
        widgets[1].drawText(screenGfx, GameCanvas.getText(buttonIdsA[2]), labelX, rowY, 20, true);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(String.valueOf(i3));
        textBuffer.append(" ");
        textBuffer.append(GameCanvas.getText(36));
        widgets[2].drawText(screenGfx, textBuffer.toString(), labelX + 88, rowY, 20, true);
        // Second column starts at the top unless the scene stacks everything in one column
        if(sceneId != 20 && sceneId != 28 && sceneId != 29 && sceneId != 13 && (sceneId != 11 || frameCounter == 12))
            rowY = j3;
        else
            rowY += 18;
        widgets[1].setAnchor(1);
        widgets[1].drawText(screenGfx, GameCanvas.getText(buttonIdsA[3]), valueX, rowY, 20, true);
        widgets[2].setAnchor(1);
        widgets[2].drawText(screenGfx, GameCanvas.getText(lastRow(level)), valueX + 88, rowY, 20, true);
        rowY += 18;
        widgets[1].setAnchor(1);
        widgets[1].drawText(screenGfx, GameCanvas.getText(buttonIdsA[4]), valueX, rowY, 20, true);
        widgets[2].setAnchor(1);
        // +4 - 3 and +5 - 3 select the two text ids that follow lastRow(level).
        widgets[2].drawText(screenGfx, GameCanvas.getText(lastRow(level) + 4 - 3), valueX + 88, rowY, 20, true);
        rowY += 18;
        widgets[1].setAnchor(1);
        widgets[1].drawText(screenGfx, GameCanvas.getText(buttonIdsA[5]), valueX, rowY, 20, true);
        widgets[2].setAnchor(1);
        widgets[2].drawText(screenGfx, GameCanvas.getText(lastRow(level) + 5 - 3), valueX + 88, rowY, 20, true);
    }

    private static void drawSlotList(int i, int j, int k)
    {
        int n = getTileRowLength(level);
        // This is the x of the first visible slot, with slots 40 px apart; n = 5 and cameraY = 4
        // give 200 - 2 * 40 = 120.
        int l = 200 - (Math.min(n, cameraY) >> 1) * 40;
        // Scroll the visible window so the selected slot stays in view
        switch(readKey())
        {
        default:
            break;

        case 2: // '\002'
        case 14: // '\016'
            // Once the selection passes the window's last slot (cameraX + cameraY - 1), the window
            // slides by one, and a wrap to 0 resets it.
            if(currentSelection2 > cameraX + cameraY - 1)
                cameraX++;
            if(currentSelection2 == 0)
                cameraX = 0;
            break;

        case 3: // '\003'
        case 10: // '\n'
            if(currentSelection2 == 0)
                cameraX = 0;
            else
                cameraX = currentSelection2;
            break;

        case 4: // '\004'
        case 12: // '\f'
            if(currentSelection2 == 0)
                cameraX = 0;
            else
                cameraX = currentSelection2;
            break;

        case 1: // '\001'
        case 8: // '\b'
            if(currentSelection2 < cameraX)
                cameraX--;
            // A wrap to the last slot shows the final cameraY slots, clamped at 0 when there are
            // fewer.
            if(currentSelection2 == n - 1)
                cameraX = Math.max(0, n - cameraY);
            break;
        }
        for(int i1 = 0; i1 < Math.min(n, cameraY); i1++)
        {
            // The modulo lets the window wrap past the end; with n of 0 the loop never runs, so it
            // never divides by zero.
            int j1 = (cameraX + i1) % n;
            sprites[2].draw(GameCanvas.screenGfx, 19 + getTileValue(level, j1), l + i1 * 40, 190, 0, 0, 0);
            addDrawEntry(l + i1 * 40 - 17, 173, 35, 35, 26, j1, 27, j1, 25, j1, true);
            if(j1 == currentSelection2)
                sprites[2].draw(GameCanvas.screenGfx, 39, l + i1 * 40, 190, 0, 0, 0);
        }

        int animIdx = 0;
        int frames = sprites[13].frameCount(animIdx);
        int frameId = slotZ / 2 % frames;
        // The scroll arrows and their hit areas appear only when there is more than one slot.
        if(n > 1)
        {
            if(!button3Held)
                sprites[13].draw(GameCanvas.screenGfx, 0, l - 55, 176, 0, 0, 0);
            else
                sprites[13].draw(GameCanvas.screenGfx, 0, frameId, l - 55, 176, 0, 0, 0);
            if(!button4Held)
                sprites[13].draw(GameCanvas.screenGfx, 1, l + (Math.min(n, cameraY) - 1) * 40 + 55, 176, 0, 0, 0);
            else
                sprites[13].draw(GameCanvas.screenGfx, 1, frameId, l + (Math.min(n, cameraY) - 1) * 40 + 55, 176, 0, 0, 0);
            // button3OffsetY receives the left arrow's x position; the right arrow's stored
            // position and hit box start 30 px left of where it is drawn.
            button3OffsetY = l - 55;
            button3OffsetX = 178;
            addDrawEntry(l - 55, 178, 30, 20, 11, 0, 11, 0, 2, 0, false);
            button4OffsetY = (l + (Math.min(n, cameraY) - 1) * 40 + 55) - 30;
            button4OffsetX = 178;
            addDrawEntry(l + (Math.min(n, cameraY) - 1) * 40 + 55 - 30, 173, 30, 30, 12, 0, 12, 0, 3, 0, false);
        }
    }

}
