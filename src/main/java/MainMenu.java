/*
 * Runs the game's front menu on a 240x320 screen: a three-row scrolling main menu, help text,
 * about, high scores, an exit confirmation and three-letter name entry for a new high score. init
 * loads images, texts and stored settings, then updateAndDraw is called once per frame to read
 * GameCanvas.keys, change the shared static state and redraw the screen for that state. The state
 * field picks the screen: 0 help, 1 main menu, 2 scores, 5 about, 6 exit, 10 name entry. High
 * scores live in settings record 2 as an int followed by three chars per slot. submitScore is the
 * entry point after a game ends, and release drops the images and texts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu{

    /**
     * First visible item of the main menu; the list has seven items and three rows, so this stays
     * in 0..4.
     */
    public static int menuScroll = 0;
    /**
     * Highlighted row within the visible window, 0..2; the chosen item is menuScroll+selectedRow.
     */
    public static int selectedRow = 1;
    public static Image backgroundImage = null;
    public static Image exitImage = null;
    public static Image topImage = null;
    /**
     * Holds 22 equal strips of lines: menu items, highlighted items, arrows and disabled variants.
     * The drawing code shows one strip at a time through a clip.
     */
    public static Image textImage = null;
    public static int originX, originY, lineHeight;
    public static byte[][]
            /*help*/
            helpText,
            /*about*/
            aboutText,
            /*highscore*/
            highscoreText,
            /*exit*/
    	    exitText;

    public static void init (){
    	loadImages();
    	loadTexts();
    	// Runs after the images and texts are loaded, because drawing through updateAndDraw reads
    	// all of them.
    	GameCanvas.menuActive = true;
    }

    private static void loadTexts(){
        // The font must be set before loading, since the lines are measured with the current font.
        Text.setFont(1);
        aboutText = Text.loadLines("about");
        helpText = Text.loadLines("help");
        highscoreText = Text.loadLines("highscore");
        exitText = Text.loadLines("exit");
    }

    private static void loadImages(){
        backgroundImage = Resources.loadImage("m_back.png");
        topImage = Resources.loadImage("m_top.png");
        textImage = Resources.loadImage("m_text.png");
        exitImage = Resources.loadImage("menuexit.png");
        // One strip of the image; everything that selects a strip multiplies by this value.
        lineHeight = textImage.getHeight()/22;
        originX = (240-textImage.getWidth())/2;
        // Leaves room for five lines at the bottom: an arrow row, three menu rows and another
        // arrow row.
        originY = 320-lineHeight*5;
        state = 1;
        byte[][] settings = Resources.loadSettings();
        // A zero flag means there is no saved race, so the Continue item starts disabled and the
        // cursor starts on item 1.
        if( settings[1][0] == 0 ){
        canContinue = false;
        selectedRow = 1;
        }else{
        canContinue = true;
        selectedRow = 0;
        }
        GameCanvas.soundOn = settings[0][0] == 1;
        /*intro*/
        GameScene.showTip = (settings[0][1]&1) == 1;
        GameScene.showingIntro = GameScene.showTip;

    }

    public static int scrollOffset = 0;
    public static int maxScroll;
    public static int scrollHeight;

    private static void updateScrollLimit() {
        // Help text gets 214 pixels. Example: with Text.lineHeight 15, 14 lines fit, so 20 help
        // lines give maxScroll 6.
        scrollHeight = 320 - 106;
        scrollHeight /= Text.lineHeight;
        maxScroll = helpText.length-scrollHeight;
        if (maxScroll < 0)  maxScroll = 0;
    }
    
    private static void drawBackground(Graphics gr) {
    	gr.setClip(0, 0, 240, 320);
        gr.drawImage(backgroundImage, 0, 0, 0);
    	gr.drawImage(topImage, 0, 0, 0);
    }
    public static long keyTime = 0;
    public static boolean keyRepeatTick = false;
    public static long blinkTime = 0;
    public static int exitChoice;
    public static int state = 1;
    public static int nameCursor;
    /**
     * Switches on the key mask, so only a lone key matches a case and combined keys do nothing.
     * Name entry is handled inline with its own key repeat.
     */
    public static void updateAndDraw(Graphics gr) {
    	Text.setFont(1);
    	if( state == 10 ){
    	// With no key down the repeat timer is cleared, so the next press acts at once. Any held
    	// key pushes blinkTime forward, which keeps the letter under the cursor shown while
    	// editing.
    	if( GameCanvas.keys == 0 ) keyTime = 0;
    	else blinkTime = System.currentTimeMillis();
        keyRepeatTick = false;
    	if( (GameCanvas.keys&1) != 0 ){
        // Holding the key repeats the change every 200 ms instead of once per frame.
        if( keyTime == 0 || System.currentTimeMillis()-keyTime > 200 ){
            keyRepeatTick = true;
            keyTime = System.currentTimeMillis();
        }
        if( keyRepeatTick ){
                // Letters cycle through 65..90 ('A'..'Z') and wrap at both ends.
                if( nameChars[nameCursor] < 90 ) nameChars[nameCursor]++;
                else nameChars[nameCursor] = 65;
        }
    	}else if( (GameCanvas.keys&2) != 0){
        if( keyTime == 0 || System.currentTimeMillis()-keyTime > 200 ){
            keyRepeatTick = true;
            keyTime = System.currentTimeMillis();
        }
        if( keyRepeatTick ){
                if( nameChars[nameCursor] > 65 ) nameChars[nameCursor]--;
                else nameChars[nameCursor] = 90;
        }
    	}else if( (GameCanvas.keys&4 )!= 0 ){
    		if( nameCursor > 0 ){
    			GameCanvas.clearKeys();
    			nameCursor--;
    		}
    	}else if( (GameCanvas.keys&8) != 0 ){
    		// The name is exactly three letters, so the cursor stays in 0..2.
    		if( nameCursor < 2 ){
    			GameCanvas.clearKeys();
    			nameCursor++;
    		}
    	}else if( ( GameCanvas.keys&16 ) != 0 ){
    		// Select on the first two letters moves to the next letter; on the last letter it
    		// saves the name.
    		if( nameCursor < 2 ){
    		GameCanvas.clearKeys();
    			Sound.play(0);
    			nameCursor++;
    		} else {
                try {
                    // Each name is written with writeChars and read back by loadScores with three
                    // readChar calls. A name must therefore be exactly three chars, or later slots
                    // would be read from the wrong offsets.
                    names[scoreSlot] = new StringBuffer().append(nameChars).toString();
                    byte[][] data = Resources.loadSettings();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bos);
                    for(int i = 0; i < Resources.scoreCount; i++){
                        out.writeInt(scores[i]);
                        out.writeChars(names[i]);
                    }
                    // Replaces only the score record, so the sound, tip and continue bytes loaded
                    // just above are saved back unchanged.
                    data[2] = bos.toByteArray();
                    out.close();
                    /*highscore*/
                    Resources.saveSettings(data);
                    state = 2;
                    GameCanvas.clearKeys();
                    textImage = Resources.loadImage("m_text.png");
                    // Any exception here skips the state change, and the name entry screen stays
                    // open.
                    GameScene.level = 0;
                } catch(Exception e){
                }
    		}
    	}
    	}else
        switch (GameCanvas.keys & 127) {
            case 1:
            case 4:
                moveUp();
                GameCanvas.clearKeys();
                break;
			case 2:
			case 8:
                    moveDown();
                    GameCanvas.clearKeys();
                break;
			case 16:
                    select();
                    GameCanvas.clearKeys();
                break;
			// Back key: every screen returns to the main menu, and this frame is not drawn.
			case 32:
                    GameCanvas.clearKeys();
                    state = 1;
                    return;
        }
        // Skips drawing once the menu is no longer active.
        if ( GameCanvas.menuActive ) {
            drawScreen(gr);
        }
    }

    private static void moveUp() {
        // Scores and about have nothing to move through.
        if( 5 == state || 2 == state ) return;
        // A false result from Sound.play drops the key press entirely.
        if (Sound.play(0) == false) return;
        if (state == 0) {
            scrollOffset--;
            if (scrollOffset < 0) scrollOffset = 0;
        } else if( 6 == state ){
            // The exit dialog has two choices, so up and down both toggle between them.
            exitChoice = 1-exitChoice;
        } else {
            if (selectedRow > 0) {
                selectedRow--;
            } else if( menuScroll>0 ){
                 menuScroll--;
            }
            // the first row cannot be selected when there is no game to continue
            if( selectedRow == 0 && menuScroll == 0 && !canContinue )
                 selectedRow = 1;
        }
    }

    private static void moveDown() {
        // Works like moveUp: the window slides only after the highlight reaches the bottom row,
        // which caps item at 6.
        if( 5 == state || 2 == state ) return;
        if (Sound.play(0) == false) return;
        if (state == 0) {
            scrollOffset++;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        } else if( 6 == state ){
            exitChoice = 1-exitChoice;
        } else if (selectedRow < 2) {
            selectedRow++;
        } else if( menuScroll<4 ){
             menuScroll++;
        }
    }

    private static void select() {
        // The visible rows form a window over items 0..6. menuScroll stays in 0..4 and selectedRow
        // in 0..2, so item never exceeds 6.
        int item = menuScroll+selectedRow;
        // The item is computed before the sound check, but nothing uses it if the press is
        // dropped.
        if (Sound.play(0) == false) return;
        if (state == 0) {
            state = 1;
            return;
        } else if( 5 == state ){
            state = 1;
            return;
        } else if( 2 == state ){
            state = 1;
            return;
        } else if( 6 == state ){
            state = 1;
            selectedRow = 1;
            menuScroll = 0;
            // exitChoice 0 is the quit choice. Entering the dialog sets it to 1, so one press of
            // Select alone does not quit.
            if( exitChoice == 0 ){//exit game
            GameCanvas.quitRequested = true;
            }
            return;
        }

        switch (item) {
            case 0:
                 Resources.restoreSavedRace();
                 GameCanvas.startGame(false);
                 break;
            case 1:
                 GameCanvas.startGame(true);
                 break;
            case 2:
                 state = 2;
                 startHighScores();
                 break;
            case 3://help
                 state = 0;
                 updateScrollLimit();
                 scrollOffset = 0;
                break;
            case 4://sound
                 byte[][] settings = Resources.loadSettings();
                     // The live flag and the stored byte are each flipped on their own, so they
                     // stay in step only because loadImages set one from the other.
                     GameCanvas.soundOn = !GameCanvas.soundOn;
                     if( settings[0][0] == 1 ) settings[0][0] = 0;
                     else settings[0][0] = 1;
                     Resources.saveSettings(settings);
				break;
            case 5://about
                state = 5;
                break;
            case 6://exit
                exitChoice = 1;
                 state = 6;
                break;
            default:
                break;
        }
    }

    private static void drawMenuArrows(Graphics gr) {
        gr.setClip(originX, originY - lineHeight, 100, lineHeight);
        // The clip covers the row above the menu, so image offset k shows strip k-1. Here strip 7
        // is the up arrow, shown only when items exist above the highlight at the top row, and
        // strip 16 is the blank or disabled arrow.
        gr.drawImage(textImage, originX, originY - lineHeight * (menuScroll > 0 & selectedRow == 0 ? 8 : 17), 0);
        gr.setClip(originX, originY + lineHeight * 3, 100, lineHeight);
        // The clip covers row 3, so offset 5 shows strip 8, the down arrow, and offset 14 shows
        // strip 17.
        gr.drawImage(textImage, originX, originY - lineHeight * (menuScroll < 4 & selectedRow == 2 ? 5 : 14), 0);
    }

    private static void drawScrollArrows(Graphics gr) {
        gr.setClip(originX, (320 - 227) - lineHeight, 100, lineHeight);
        // Same strip choice as the menu arrows, placed above the help text at y 93.
        gr.drawImage(textImage, originX, (320 - 227) - lineHeight * (scrollOffset > 0 ? 8 : 17), 0);
        gr.setClip(originX, 320 - lineHeight, 100, lineHeight);
        // The clip is the bottom line of the screen, so offset 9 shows strip 8 and offset 18 shows
        // strip 17.
        gr.drawImage(textImage, originX, 320 - lineHeight * (scrollOffset < maxScroll ? 9 : 18), 0);
    }

    private static void drawScreen(Graphics gr) {
        int i=0;
        switch (state) {
			case 5: //about menu
                 gr.setClip(0, 0, 240, 320);
                 gr.drawImage(backgroundImage, 0, 0, 0);
                 gr.drawImage(topImage, 0, 0, 0);
                 Text.drawLinesCentered(aboutText , 120, originY, gr);
                 break;
            case 0: //help menu
            		gr.setClip(0, 0, 240, 320);
                    gr.drawImage(backgroundImage, 0, 0, 0);
                    Text.drawScrolled(helpText, scrollOffset, scrollHeight, 120, 320 - 227, gr);
                    gr.setClip(0, 320 - 227, 240, 214);
                    drawScrollArrows(gr);
                break;
            case 1: //main menu
                 drawBackground(gr);
                 for (i = 0; i < 3; i++) {
                     // each row shows one line of the text strip image
                     gr.setClip(originX, originY + i * lineHeight, textImage.getWidth(), lineHeight);
                     // Row i is clipped at originY+i*lineHeight, so offset k shows strip k+i. A
                     // highlighted item shows strip item (0..6) and a plain one shows strip
                     // 9+item. A disabled Continue shows strip 18, and the sound item with sound
                     // off shows strip 19 when highlighted or 21 otherwise.
                     gr.drawImage(textImage, originX, originY - ((i == 0 && menuScroll == 0 && !canContinue) ? lineHeight * 18 : (i + menuScroll == 4 && !GameCanvas.soundOn) ? ((selectedRow == i) ? lineHeight * 19 - lineHeight * i : lineHeight * 21 - i * lineHeight) : lineHeight * ((selectedRow == i) ? menuScroll : 9 + menuScroll)), 0);
                 }
                 drawMenuArrows(gr);
                break;
            case 2: //score menu
                gr.setClip(0, 0, 240, 320);
                gr.drawImage(backgroundImage, 0, 0, 0);
                i = Resources.scoreCount;
                // Scores are stored lowest first, so index i is rank 10-i. With ten slots, index 0
                // is rank 10 and gets no leading space, which lines it up with the one-digit
                // ranks. Rows rise by 20 pixels from y 275.
                while( i-- > 0 )
				 Text.drawBuffer( new StringBuffer(
                         (i!=0)?" ":"")
					 .append(10-i)
					 .append(". ")
					 .append(names[i])
					 .append(" ")
					 .append(scoreTexts[i]),
				 113,
                 320-i*20-20-20-5, gr); 
            break;
            case 6://exit menu
                 gr.setClip(0, 0, 240, 320);
                 gr.drawImage(backgroundImage, 0, 0, 0);
                 gr.drawImage(topImage, 0, 0, 0);
            	 gr.drawImage(exitImage,
                        (240-exitImage.getWidth())/2,
                        (320-exitImage.getHeight())/2,
                         0);
                 gr.setColor(255,255,0);
            	 // The box goes under the chosen button: x is 85 for exitChoice 0 and 128 for 1.
            	 gr.drawRect(
            			 120+
            			 exitChoice*33-
            			 30+
            			 (exitChoice==0?-5:5),
                         1+165,
                         33-3,
                         20);
            	 Text.drawLinesCentered( exitText , 120, (320-exitImage.getHeight())/2+Text.lineHeight/2-3, gr);
           break;
            case 10:
    	    	 drawBackground(gr);
    	    	 gr.setClip(0, 0, 240, 320);
            	 Text.drawLinesCentered( highscoreText , 120, originY, gr);
            	 Text.drawBuffer( new StringBuffer().append(GameScene.totalScore),
            			 120, originY+Text.lineHeight*4, gr);
            	 Text.drawBuffer( new StringBuffer().append(Resources.scoreCount-scoreSlot),
                		 120, originY+Text.lineHeight*6, gr);
            	 gr.setClip(0, 0, 240, 320);
            	 char[] blinkName = new char[nameChars.length];
				 for( i = 0; i < nameChars.length; i++ )
					blinkName[i] = nameChars[i];
				 // the letter under the cursor is hidden for half of each second
				 if( System.currentTimeMillis()-blinkTime> 1000 ){
        		 blinkTime= System.currentTimeMillis();
				 }else if( System.currentTimeMillis()-blinkTime >500 )
					 blinkName[nameCursor] = ' ';
            	 Text.drawBuffer(new StringBuffer().append(blinkName), 120, originY+Text.lineHeight*8, gr);
				break;
         }
    }

    public static boolean canContinue = false;

    /**
     * The slot index must be reset before drawing the score list.
     */
    private static void startHighScores() {
		scoreSlot = 0;
        loadScores();
    }

    /**
     * Moves entries 1..index down one place, dropping entry 0, the lowest score, to free slot
     * index. An index of 0 moves nothing.
     */
    private static void shiftScores(int index) {
        for (int i = 1; i <= index; i++) {
            scores[i-1] = scores[i];
            scoreTexts[i-1] = scoreTexts[i];
            names[i-1] = names[i];
        }
    }

    public static int scoreSlot;
    public static char[] nameChars;

    public static void submitScore() {
		// Reloads the images, since release may have nulled them while the game ran.
		textImage = Resources.loadImage("m_text.png");
        topImage = Resources.loadImage("m_top.png");
        backgroundImage = Resources.loadImage("m_back.png");

		byte [][] settings = Resources.loadSettings();
		// With no race to continue, the stored flag is cleared, so Continue stays disabled after a
		// restart.
		if( !canContinue ){
			settings[1][0] = 0;
			Resources.saveSettings(settings);
		}

        loadScores();
        GameCanvas.clearKeys();
        state = 10;
        int i;
	    // Only a score at least equal to the lowest stored one gets a slot; otherwise the list is
	    // shown.
	    if (GameScene.totalScore >= scores[0]) {
	        // Searches from the top for the highest slot whose score the new total reaches.
	        // Example: scores 10,20,30 and total 25 skip slot 2, take slot 1 and shift 20 down
	        // into slot 0, giving 10's place to 20: 20,25,30. A tie lands above the equal score.
	        for(i = Resources.scoreCount-1; i>=0; i--) {
			    if (GameScene.totalScore < scores[i]) {
				    continue;
			    }
			    shiftScores(i);
			    scoreSlot = i;
			    nameChars = "AAA".toCharArray();
			    nameCursor = 0;
			    scores[i] = GameScene.totalScore;
			    String number = ("000000" + GameScene.totalScore);
            	// Zero-pads to six digits by keeping the last six chars: 42 becomes "000042".
            	// Longer numbers keep only their last six digits.
            	scoreTexts[i] = number.substring(number.length() - 6, number.length());
			    break;
            }
		    state = 10;
		} else {
		    state = 2;
        }
    }

    public static int[] scores;
    public static String[] names;
    public static String[] scoreTexts;

    private static void loadScores() {
        names = null;
    	names = new String[Resources.scoreCount];
        scoreTexts = null;
        scoreTexts = new String[Resources.scoreCount];
        scores = null;
        scores = new int[Resources.scoreCount];
        byte [][] settings = Resources.loadSettings();
        ByteArrayInputStream bis = new ByteArrayInputStream(settings[2]);
        DataInputStream di = new DataInputStream(bis);
        int number = 0;
        try {
        // A short or missing record throws out of this loop. Slots not yet read keep score 0 and a
        // null name and text.
        for(int i = 0; i < Resources.scoreCount; i++){
            number = di.readInt();
            scores[i] = number;
            String padded = ("000000" + number);
            scoreTexts[i] = padded.substring(padded.length() - 6, padded.length());
            names[i] = new String(("" + di.readChar()) + di.readChar() + di.readChar());
            }
        di.close();
        } catch(Exception e){
            //do nothing
        }

        System.gc();
    }

    public static void release() {
        // After release, init must run again before drawing, since every screen draws these
        // images.
        textImage = topImage = backgroundImage = exitImage = null;
        helpText = highscoreText = aboutText = exitText = null;
        System.gc();
        GameCanvas.menuActive = false;
    }
}
