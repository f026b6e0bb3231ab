public final class GameScreen extends GameCanvas implements AnimationTable
{
    static int gameState;
    private static boolean stateFlag;
    static int blendDepth;
    private static String labelText;
    private static String captionText;
    private static int tempValue3;
    static int panelScale;
    static int tick2;
    static int panelScaleMax;
    private static int tempValue2;
    private static int roundTime;
    private static int tempValue1;
    private static int tempValue4;
    private static int nextStep;
    static final int barMaxN;
    static final int barLowN;
    static final int barHighN;
    static final int barMaxO;
    static final int barLowO;
    static final int barHighO;
    static final int barMaxM;
    private static int cycleIndex;
    static int barPosM;
    static int barPosN;
    static int barPosO;
    /**
     * tableIds, carIds and costs are all read at currentIndex, so it must be valid in each.
     */
    private static byte[] tableIds;
    private static byte[] carIds;
    private static byte[] costs;
    static int currentIndex;
    private static int[] slotValues;
    /** Shared buffer for building HUD strings */
    private static StringBuffer sb;
    private static int bonusHigh;
    private static int bonusLow;
    static int bonusSpeed;
    private static boolean boostReady;
    private static int viewMode;
    /** Each bit enables one HUD element */
    private static int actionFlags;
    private static int drawOffset;
    private static int hudActive;
    private static boolean fullScreen;
    /**
     * Indexed by winnerIndex and compareIndex; -1 in either means nothing to show.
     */
    private static int[] tempLaptime;
    private static int winnerIndex;
    private static int alarmCounter;
    private static int newCounter;
    private static int cameraCount;
    private static int dialogCounter;
    private static int compareIndex;
    static AnimEffect mainMenu;
    static final int fixedScaleU;
    private static int fixedEight;
    private static int menuPage;
    private static short[] heights;
    private static boolean alarmActive;
    private static AnimEffect alarmDialog;
    private static boolean endFlag;
    private static Sprite[] widgets;
    static Sprite[] sprites;
    static int lapLimit;
    static int[][][] tableData;
    private static int currentStep;
    private static int nextStep2;
    static Car playerCar;
    static Car[] entries;
    private static int elapsedTicks2;
    private static int bestTime;

    /**
     * Draws each HUD element whose bit is set in actionFlags, in screen coordinates after
     * scrollTo(0, 0), and draws nothing while hudActive is 0. Each formatTime call is followed at
     * once by a read of sb, so nothing else may write sb in between.
     */
    private static void paintHud()
    {
        scrollTo ( 0, 0 );

        if ( hudActive == 0 )
        {
            return;
        }

        if ( ( actionFlags & 0x10 ) != 0 )
        {

            // Here drawOffset moves the gauge vertically, while the other panels use it as a
            // horizontal offset.
            int gaugeY = 173 + drawOffset;
            int gaugeX = 278;

            // Views 0 and 2 use the round gauge and view 1 the bar layout. Any other view draws no
            // speed gauge but still gets the upshift hint below.
            if ( viewMode != 0 && viewMode != 2 )
            {
                if ( viewMode == 1 )
                {


                    sprites[25].paintFrame ( screenGraphics, 0, 0, 240, 0, 0, 0 );
                    // Multiplies before dividing to keep precision.
                    int skidOffset = playerCar.trackOffset * fixedEight / fixedScaleU;
                    SpriteCache.drawRotated( 25, 1, 59, LayoutConstants.slotWidth, 0, -skidOffset, 84, 54 );

                    int sliderWidth = sprites[25].frameWidth( 2 );
                    int sliderHeight = sprites[25].frameHeight( 2 );


                    // Fills the slider by progress within the current gear: (speed - tier[gear-1])
                    // * width / (tier[gear] - tier[gear-1]). Tiers 40 and 80 with speed 60 and
                    // width 50 give 25 px. This needs gear >= 1 and a strictly rising tier pair,
                    // or it indexes out of range or divides by zero.
                    int sliderXPos = ( playerCar.speed - playerCar.speedTiers[playerCar.gear - 1] ) * sliderWidth / ( playerCar.speedTiers[playerCar.gear] - playerCar.speedTiers[playerCar.gear - 1] );

                    // The clip width is the fill amount, so only that much of frame 2 shows. The
                    // clip must go back to the full 348x240 screen right after, because every
                    // later draw relies on it.
                    screenGraphics.setClip( 176, 195, sliderXPos, sliderHeight );
                    sprites[25].paintFrame( screenGraphics, 2, 176, 195, 0, 0, 0 );
                    screenGraphics.setClip( 0, 0, 348, 240 );

                    sprites[28].paintFrame( screenGraphics, 1 + playerCar.gear, 226, 195, 0, 0, 0 );

                    paintScore( 215, 217, 10 );
                }

            }
            else
            {


                sprites[28].paintFrame ( screenGraphics, 0, gaugeX, gaugeY, 0, 0, 0 );
                sprites[28].paintFrame ( screenGraphics, 1 + playerCar.gear, gaugeX + 60, gaugeY - 8, 0, 0, 0 );


                paintScore ( gaugeX + 37, gaugeY + 28, 8 );


                // needle runs from the inner point (radius 17) to the outer point (radius 24)
                int outerX = 31 + GameCanvas.scale( GameCanvas.lookupUnit( currentStep ) * 24 );
                // The y coordinate reads the same table shifted back by stepDelta, so both axes
                // come from one lookup at two phases.
                int outerY = 32 + GameCanvas.scale( GameCanvas.lookupUnit( currentStep - GameCanvas.stepDelta ) * 24 );

                int innerX = 31 + GameCanvas.scale( GameCanvas.lookupUnit( currentStep ) * 17 );
                int innerY = 32 + GameCanvas.scale( GameCanvas.lookupUnit( currentStep - GameCanvas.stepDelta ) * 17 );
                // The black lines go first, offset by two pixels, so the four coloured lines drawn
                // over them leave a dark edge along a two-pixel needle.
                screenGraphics.setColor( 0 );
                screenGraphics.drawLine( gaugeX + innerX, gaugeY + innerY + 2, gaugeX + outerX, gaugeY + outerY );
                screenGraphics.drawLine( gaugeX + innerX + 2, gaugeY + innerY, gaugeX + outerX, gaugeY + outerY );
                screenGraphics.setColor( 9575936 );
                screenGraphics.drawLine( gaugeX + innerX, gaugeY + innerY, gaugeX + outerX, gaugeY + outerY );
                screenGraphics.drawLine( gaugeX + innerX, gaugeY + innerY + 1, gaugeX + outerX, gaugeY + outerY );
                screenGraphics.drawLine( gaugeX + innerX + 1, gaugeY + innerY, gaugeX + outerX, gaugeY + outerY );
                screenGraphics.drawLine( gaugeX + innerX + 1, gaugeY + innerY + 1, gaugeX + outerX, gaugeY + outerY );


                nextStep2 = currentStep;


                if ( boostReady && bonusSpeed > 0 )
                {
                    widgets[1].setStyle(3);


                    widgets[1].drawLabel ( screenGraphics, GameCanvas.getText( 83 ), 308, 157, 17, true );
                }
                else if ( bonusSpeed >= bonusLow && bonusSpeed <= bonusHigh && peekStack(blendDepth) == 46 )
                {
                    widgets[1].setStyle(0);


                    widgets[1].drawLabel ( screenGraphics, GameCanvas.getText( 83 ), 308, 157, 17, true );
                }
            }

            if ( Car.trackLocked == 1 )
            {

                int threshold = playerCar.getTierThreshold( playerCar.gear, true );

                // No upshift hint in the top gear, as there is no higher tier.
                if ( playerCar.speed >= threshold && playerCar.gear < playerCar.speedTiers.length - 1 )
                {
                    int frameTotal = sprites[26].frameCount( 0 );


                    // Advances one animation frame every two game frames; with 4 frames, gameFrame
                    // 7 shows frame 3. Animation 0 must have at least one frame.
                    sprites[26].paintAnimFrame ( screenGraphics, 0, GameCanvas.gameFrame / 2 % frameTotal, 333, 161, 0, 0, 0 );
                }
                else if ( mainMenu != null && !mainMenu.isFinished() )
                {

                    mainMenu.intX = 333;
                    mainMenu.intY = 161;
                    mainMenu.draw();
                    mainMenu.advance(elapsedTicks2);
                }
            }
        }
        if ( ( actionFlags & 1 ) != 0 )
        {

            int offsetX = 0 + drawOffset;
            int offset[] = new int[4];

            sprites[27].paintFrame ( screenGraphics, 46, offsetX + 286, 47, 0, 0, 0 );

            // getBounds fills x, y, width and height, which the fill below uses as an offset from
            // the frame's position and as its size.
            sprites[27].getBounds( 46, 0, offset, 0 );
            screenGraphics.setColor( 7243945 );
            fillRect( offsetX + 286 + offset[0], 47 + offset[1], offset[2], offset[3] );

            widgets[1].setStyle(0);

            widgets[1].drawLabel ( screenGraphics, GameCanvas.getText( 37 ), offsetX + 286 + 26, 50, 24, true );
            widgets[3].setStyle(0);

            // rank is zero-based, so the label adds 1.
            widgets[3].drawLabel ( screenGraphics, String.valueOf( playerCar.rank + 1 ), offsetX + 286 + 31, 67, 24, true );
            // sb is shared by every label, so it is cleared before each new string.
            sb.delete(0, sb.length() );
            sb.append( "/" ).append( entries.length );

            widgets[1].setStyle(0);

            widgets[1].drawLabel ( screenGraphics, sb.toString(), offsetX + 286 + 32, 72, 20, true );
        }
        if ( ( actionFlags & 2 ) != 0 )
        {
            if ( fullScreen )
            {
                paintLevelMap(144, 3);
            }
            else
            {
                // Outside full-screen mode, the map moves opposite to drawOffset.
                paintLevelMap(144 - drawOffset, 3);
            }
        }

        if ( ( actionFlags & 4 ) != 0 )
        {

            int offsetX = 0 + drawOffset;
            int bounds[] = new int[4];

            sprites[27].paintFrame ( screenGraphics, 46, offsetX, 6, 0, 0, 0 );
            sprites[27].getBounds( 46, 0, bounds, 0 );
            screenGraphics.setColor( 7243945 );
            fillRect( offsetX + bounds[0], 6 + bounds[1], bounds[2], bounds[3] );

            widgets[1].setStyle(0);

            widgets[1].drawLabel ( screenGraphics, GameCanvas.getText( 39 ), offsetX + 4, 9, 20, true );

            // Only costs 0, 8 and 9 show a real time; any other value shows the fixed pattern of
            // texts 120, 121 and 122.
            if ( costs[currentIndex] == 0 || costs[currentIndex] == 8 || costs[currentIndex] == 9 )
            {
                formatTime(getTimeAt(playerCar.groupId,
                                     playerCar.lap), true, true, false);

                widgets[1].setStyle(0);

                widgets[1].drawLabel ( screenGraphics, sb.toString(), offsetX + 4, 26, 20, true );
            }
            else
            {
                sb.delete(0, sb.length() );
                sb.append( GameCanvas.getText( 120 ) )
                .append( GameCanvas.getText( 121 ) )
                .append( GameCanvas.getText( 120 ) )
                .append( GameCanvas.getText( 122 ) )
                .append( GameCanvas.getText( 120 ) );

                widgets[1].setStyle(0);

                widgets[1].drawLabel ( screenGraphics, sb.toString(), offsetX + 4, 26, 20, true );
            }


            // Reuses the bounds of frame 46 read above, so both boxes fill the same shape.
            sprites[27].paintFrame ( screenGraphics, 46, offsetX, 44, 0, 0, 0 );
            screenGraphics.setColor( 7243945 );
            fillRect( offsetX + bounds[0], 44 + bounds[1], bounds[2], bounds[3] );

            widgets[1].setStyle(0);

            widgets[1].drawLabel ( screenGraphics, GameCanvas.getText( 24 ), offsetX + 4, 47, 20, true );

            if ( costs[currentIndex] == 0 || costs[currentIndex] == 8 || costs[currentIndex] == 9 )
            {
                formatTime ( bestTime, true, true, false );

                widgets[1].setStyle(0);

                widgets[1].drawLabel ( screenGraphics, sb.toString(), offsetX + 4, 64, 20, true );
            }
            else
            {
                sb.delete(0, sb.length() );
                sb.append( GameCanvas.getText( 120 ) )
                .append( GameCanvas.getText( 121 ) )
                .append( GameCanvas.getText( 120 ) )
                .append( GameCanvas.getText( 122 ) )
                .append( GameCanvas.getText( 120 ) );

                widgets[1].setStyle(0);

                widgets[1].drawLabel ( screenGraphics, sb.toString(), offsetX + 4, 64, 20, true );
            }
        }
        if ( ( actionFlags & 8 ) != 0 )
        {

            int offsetX = 0 + drawOffset;

            // Lap 0 shows as 1 and laps beyond lapLimit are clamped, so with lapLimit 3, laps 0, 2
            // and 4 show as 1, 2 and 3.
            int lapShown = playerCar.lap != 0 ? playerCar.lap <= lapLimit ? playerCar.lap : lapLimit : 1;
            int bounds[] = new int[4];

            sprites[27].paintFrame ( screenGraphics, 46, offsetX + 286, 6, 0, 0, 0 );
            sprites[27].getBounds( 46, 0, bounds, 0 );
            screenGraphics.setColor( 7243945 );
            fillRect( offsetX + 286 + bounds[0], 6 + bounds[1], bounds[2], bounds[3] );

            widgets[1].setStyle(0);

            widgets[1].drawLabel ( screenGraphics, GameCanvas.getText( 25 ), offsetX + 286 + 26, 9, 24, true );
            widgets[3].setStyle(0);

            widgets[3].drawLabel ( screenGraphics, String.valueOf( lapShown ), offsetX + 286 + 29, 26, 24, true );
            sb.delete(0, sb.length() );
            sb.append( "/" ).append( lapLimit );

            widgets[1].setStyle(0);

            widgets[1].drawLabel ( screenGraphics, sb.toString(), offsetX + 286 + 30, 31, 20, true );
        }
        if ( ( actionFlags & 0x20 ) != 0 && endFlag && alarmActive && getCurrentSegmentLimit() >= 0 )
        {

            int speed = playerCar.speed;

            // Shifts the table value into the 12-bit fixed-point speed scale, then scales it by
            // 10/36. A value of 36 gives 147456 * 10 / 36 = 40960, which is 10 << 12. Each
            // menuPage owns six entries, and entry 3 is the limit.
            int limitSpeed = ( heights[menuPage * 6 + 3] << 12 ) * 10 / 36;

            int segment = getCurrentSegmentLimit();

            // Switches between sounds segment+1 and segment+2 as speed crosses limitSpeed. At or
            // below the limit selects segment+1, and above it selects segment+2. Any other current
            // sound is left as it is.
            if ( alarmDialog.currentSound == segment + 2 && speed <= limitSpeed )
            {
                showAlarm(getCurrentSegmentLimit() + 1, -1);
            }
            else if ( alarmDialog.currentSound == segment + 1 && speed > limitSpeed )
            {
                showAlarm(getCurrentSegmentLimit() + 2, -1);
            }

            alarmDialog.draw();
        }
        if ( ( actionFlags & 0x40 ) != 0 )
        {

            for ( int row = 0; row < 3; row++ )
            {

                GameCanvas.setColor( 0xbb909fa3 );
                fillPanel( screenGraphics, 246, 48 + row * 22, 90, 17 );


                sprites[21].paintFrame ( screenGraphics, 3 + row, 246 + 3, 50 + row * 22, 0, 0, 0 );


                // Entries 1 to 3 of the record fill the three rows. Each is shifted to 12-bit
                // fixed point before dividing by 1000, so 1500 becomes 6144, which is 1.5 << 12.
                // Values of 524288 or more overflow the shift.
                formatTime( ( tableData[tableIds[currentIndex]][carIds[currentIndex]][1 + row] << 12 ) / 1000, true, true, false );

                widgets[1].setStyle(0);

                widgets[1].drawLabel ( screenGraphics, sb.toString(), 246 + 33, 50 + row * 22 - 2, 20, true );
            }
        }

        if ( ( actionFlags & 0x80 ) != 0 )
        {

            for ( int row = 0; row < 3; row++ )
            {

                GameCanvas.setColor( 0xbb909fa3 );


                fillPanel( screenGraphics, 246, 48 + row * 22, 90, 17 );



                sprites[21].paintFrame ( screenGraphics, 3 + row, 246 + 3, 50 + row * 22, 0, 0, 0 );


                widgets[1].setStyle(0);

                widgets[1].drawLabel ( screenGraphics, String.valueOf( tableData[tableIds[currentIndex]][carIds[currentIndex]][1 + row] ), 246 + 33, 50 + row * 22 - 2, 20, true );
            }
        }

        // Flags 0x100 to 0x2000 and the timer under 0x4000 all share the panel at 134, 97 in state
        // 47; if several are set, the later one covers the earlier.
        if ( ( actionFlags & 0x100 ) != 0 && gameState == 47 )
        {
            GameCanvas.setColor( 0xbb909fa3 );
            fillPanel( screenGraphics, 134, 97, 90, 19 );

            sprites[21].paintFrame ( screenGraphics, 6, 134, 100, 0, 0, 0 );

            formatTime( tempValue2, true, true, false );

            widgets[1].setStyle(0);

            widgets[1].drawLabel ( screenGraphics, sb.toString(), 134 + 25, 99, 20, true );
        }
        if ( ( actionFlags & 0x200 ) != 0 && gameState == 47 )
        {

            int bounds[] = new int[4];
            sprites[22].getBounds( 0, 0, bounds, 0 );

            // Multiplication binds before the shift, so this is 2 * panelScale * width /
            // panelScaleMax; panelScale 25, width 40 and max 100 give 20. The bar is full once
            // panelScale reaches half of panelScaleMax. This bar is right-aligned, and the second
            // one grows from the left.
            int barWidth = ( panelScale * bounds[2] << 1 ) / panelScaleMax;


            GameCanvas.setColor( 0xbb909fa3 );
            fillPanel( screenGraphics, 174 + bounds[0] - 1, 65 + bounds[1] - 1 + 4, bounds[2] + 1, bounds[3] + 2 );
            GameCanvas.setColor( 0x88486e7e );
            // The bar's y works out to 69 + bounds[1], one pixel inside the backing panel drawn
            // just above.
            fillPanel( screenGraphics, 174 + bounds[0] + bounds[2] - barWidth, 174 + bounds[1] - 105, barWidth, bounds[3] );

            // Overwrites bounds with the second bar's area, since the first bar's values are no
            // longer needed.
            sprites[22].getBounds( 0, 1, bounds, 0 );

            barWidth = ( tick2 * bounds[2] << 1 ) / panelScaleMax;


            GameCanvas.setColor( 0xbb909fa3 );
            fillPanel( screenGraphics, 174 + bounds[0], 65 + bounds[1] - 1 + 4, bounds[2] + 1, bounds[3] + 2 );
            GameCanvas.setColor( 0x88486e7e );
            fillPanel( screenGraphics, 174 + bounds[0], 174 + bounds[1] - 105, barWidth, bounds[3] );

            sprites[22].paintFrame ( screenGraphics, 0, 174, 65, 0, 0, 0 );

            screenGraphics.setClip( 0, 0, 348, 240 );



            widgets[1].setStyle(0);

            widgets[1].drawLabel ( screenGraphics, String.valueOf( GameCanvas.scale( tempValue3 * 1000 ) / 1000 ), 174, 67, 3, true );
        }

        if ( ( actionFlags & 0x400 ) != 0 && gameState == 47 )
        {
            GameCanvas.setColor( 0xbb909fa3 );
            fillPanel( screenGraphics, 134, 97, 90, 19 );

            sprites[21].paintFrame ( screenGraphics, 6, 134, 100, 0, 0, 0 );

            formatTime ( roundTime, true, true, false );

            widgets[1].setStyle(0);

            widgets[1].drawLabel ( screenGraphics, sb.toString(), 134 + 25, 99, 20, true );
        }
        if ( ( actionFlags & 0x800 ) != 0 && gameState == 47 )
        {
            GameCanvas.setColor( 0xbb909fa3 );
            fillPanel( screenGraphics, 134, 97, 90, 19 );

            sprites[21].paintFrame ( screenGraphics, 6, 134, 100, 0, 0, 0 );

            formatTime( tempValue1, true, true, false );

            widgets[1].setStyle(0);

            widgets[1].drawLabel ( screenGraphics, sb.toString(), 134 + 25, 99, 20, true );
        }
        if ( ( actionFlags & 0x1000 ) != 0 && gameState == 47 )
        {
            GameCanvas.setColor( 0xbb909fa3 );
            fillPanel( screenGraphics, 134, 97, 90, 19 );

            sprites[21].paintFrame ( screenGraphics, 7, 134, 100, 0, 0, 0 );

            widgets[1].setStyle(0);

            widgets[1].drawLabel ( screenGraphics, String.valueOf( tempValue4 ), 134 + 25, 99, 20, true );
        }
        if ( ( actionFlags & 0x2000 ) != 0 && gameState == 47 )
        {
            GameCanvas.setColor( 0xbb909fa3 );
            fillPanel( screenGraphics, 134, 97, 90, 19 );

            sprites[21].paintFrame ( screenGraphics, 6, 134, 100, 0, 0, 0 );

            formatTime( nextStep, true, true, false );

            widgets[1].setStyle(0);

            widgets[1].drawLabel ( screenGraphics, sb.toString(), 134 + 25, 99, 20, true );
        }
        if ( ( actionFlags & 0x4000 ) != 0 )
        {
            GameCanvas.setColor( 0xbb909fa3 );
            fillPanel( screenGraphics, 15, 40, 94, 83 );

            int heightN = sprites[23].frameHeight( 0 );
            // The N bar rises from the bottom. Position 0 sits at 45 + height - 2, and the full
            // range spans height - 4 pixels. With height 60 and barPosN at half of barMaxN, the
            // marker lands at 75.
            int markerYN = 45 + heightN - 2 - ( heightN - 4 ) * barPosN / barMaxN;


            sprites[23].paintFrame ( screenGraphics, 0, 33, 45, 0, 0, 0 );

            sprites[23].paintFrame ( screenGraphics, 1, 33, 45, 0, 0, 0 );

            if ( barPosN >= barHighN || barPosN <= barLowN )
            {
                sprites[23].paintFrame ( screenGraphics, 2, 33, markerYN, 0, 0, 0 );
            }
            else
            {
                sprites[23].paintFrame ( screenGraphics, 3, 33, markerYN, 0, 0, 0 );
            }
            int heightO = sprites[23].frameHeight( 4 );
            // Unlike N, the O bar runs downwards from y 47 as barPosO grows.
            int markerYO = 47 + ( heightO - 4 ) * barPosO / barMaxO;


            sprites[23].paintFrame ( screenGraphics, 4, 91, 45, 0, 0, 0 );

            sprites[23].paintFrame ( screenGraphics, 5, 91, 45, 0, 0, 0 );

            if ( barPosO >= barHighO || barPosO <= barLowO )
            {
                sprites[23].paintFrame ( screenGraphics, 6, 91, markerYO, 0, 0, 0 );
            }
            else
            {
                sprites[23].paintFrame ( screenGraphics, 7, 91, markerYO, 0, 0, 0 );
            }
            int frameWidthM = sprites[23].frameWidth( 8 );
            int fillWidthM = sprites[23].frameWidth( 9 );
            int fillHeightM = sprites[23].frameHeight( 9 );
            // Subtraction binds before the shift, so this is half the gap between the frame and
            // fill widths; 100 and 80 give 10.
            int marginM = frameWidthM - fillWidthM >> 1;
            int markerXM = 25 + marginM + fillWidthM * barPosM / barMaxM;


            sprites[23].paintFrame ( screenGraphics, 8, 25, 18, 0, 0, 0 );

            // Clips the fill frame to the span from the fill's left edge to the marker, centred on
            // y 18, so only the filled part shows.
            screenGraphics.setClip( 25 + marginM, 18 - ( fillHeightM >> 1 ), markerXM - ( 25 + marginM ), fillHeightM );


            sprites[23].paintFrame ( screenGraphics, 9, 25, 18, 0, 0, 0 );

            screenGraphics.setClip( 0, 0, 348, 240 );


            sprites[23].paintFrame ( screenGraphics, 10, markerXM, 18, 0, 0, 0 );

            if ( gameState == 47 )
            {
                GameCanvas.setColor( 0xbb909fa3 );
                fillPanel( screenGraphics, 134, 97, 90, 19 );

                sprites[21].paintFrame ( screenGraphics, 6, 134, 100, 0, 0, 0 );

                formatTime( cycleIndex, true, true, false );

                widgets[1].setStyle(0);

                widgets[1].drawLabel ( screenGraphics, sb.toString(), 134 + 25, 99, 20, true );
            }
        }
        if ( ( actionFlags & 0x10000 ) != 0 )
        {

            if ( winnerIndex >= 0 )
            {

                formatTime( tempLaptime[winnerIndex], true, true, false );

                screenGraphics.setColor( 0x828282 );
                screenGraphics.fillRect( 205, 105, 67, 12 );

                widgets[1].setStyle(0);

                widgets[1].drawLabel ( screenGraphics, sb.toString(), 270, 103, 24, true );

                if ( compareIndex >= 0 )
                {

                    // A positive difference takes the first colour, and zero or negative takes the
                    // second, matching the delta colours below.
                    int lapDiff = tempLaptime[winnerIndex] - tempLaptime[compareIndex];
                    if ( lapDiff > 0 )
                    {
                        screenGraphics.setColor( 0xff5c69 );
                    }
                    else
                    {
                        screenGraphics.setColor( 0x1fb47c );
                    }
                    screenGraphics.fillRect( 128, 105, 67, 12 );

                    formatTime( lapDiff, true, true, true );

                    widgets[1].setStyle(0);

                    widgets[1].drawLabel ( screenGraphics, sb.toString(), 193, 103, 24, true );
                }

                // The comparison stays up for 51 paints. Then both indices are set to -1, which
                // hides it until new ones are assigned.
                if ( ++alarmCounter > 50 )
                {
                    alarmCounter = 0;
                    winnerIndex = -1;
                    compareIndex = -1;
                }
            }
            if ( cameraCount >= 0 )
            {

                int delta = newCounter - cameraCount;
                // A zero delta draws nothing, but dialogCounter still runs, so the entry still
                // expires.
                if ( delta != 0 )
                {

                    formatTime( delta, true, true, true );

                    if ( delta < 0 )
                    {
                        screenGraphics.setColor( 0x1fb47c );
                    }
                    else
                    {
                        screenGraphics.setColor( 0xff5c69 );
                    }
                    screenGraphics.fillRect( 205, 90, 67, 12 );

                    widgets[1].setStyle(0);

                    widgets[1].drawLabel ( screenGraphics, sb.toString(), 270, 88, 24, true );
                }

                if ( ++dialogCounter > 50 )
                {
                    dialogCounter = 0;
                    cameraCount = -1;
                }
            }
        }
    }

}
