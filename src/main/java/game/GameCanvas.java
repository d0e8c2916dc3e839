/*
 * Runs the screen of a three-seat card game that has a bidding phase (bids 0 to 3) followed by
 * card play. Incoming messages go through handlePlayRequest to CardTable, which drives the rest of
 * the flow. On the first accepted message the canvas loads its images and builds its controls,
 * then passes the message on to the chat screen. CardTable calls back into onStateChanged,
 * layoutHand, layoutCardSlots and repaintRegion, and button or key input returns to CardTable
 * through onPlayerEvent. An outside tick source calls onTick, which turns elapsed milliseconds
 * into whole seconds for a 60-second countdown guarded by tickLock. The exit and settings forms
 * report back through commandAction, and dialog answers arrive through onMenuCommand.
 */
package game;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import pub.ButtonPanel;
import pub.Control;
import pub.Rect;
import pub.Settings;
import pub.DialogListener;
import pub.EnterRequest;
import pub.ControlListener;
import pub.Util;
import pub.Screen;
import pub.FocusManager;
import pub.ImageButton;

import room.GLWorld;
import room.Room;
import room.RoomController;

import chat.ChatCanvas;

/**
 * Canvas of the card table: draws the seats, cards and buttons and
 * dispatches the user's input.
 */
public class GameCanvas extends Canvas implements ControlListener, DialogListener, CommandListener
{
    //Key codes of the UP and DOWN game actions.
    public int upKey;
    public int downKey;
    
    /**
     * Shared by every instance of the class. initUi sets it only after all images and controls are
     * built, and checks it so that they are built at most once.
     */
    private static boolean initialized = false;
    
    
    
    /**
     * The MIDlet passed to the constructor, cast to GLWorld. Its display is used to switch between
     * this canvas, the chat screen and the forms, and back() is called for dialog type 5.
     */
    protected GLWorld gameWorld;
    /**
     * Used to show room screen 0 when a game is reset, and to look up rooms by board id.
     */
    protected RoomController roomController;
    
    /** Board holding the player's hand cards. */
    protected CardBoard handBoard;
    /**
     * Holds the card board first and then the button panel. It receives every key press and
     * release, and setFocus moves the focus between its two controls.
     */
    protected FocusManager menuDispatcher;
    /**
     * Three disabled cards drawn centred at the top of the screen. The same array is stored in
     * gameState.tableCards.
     */
    protected Card[] tableCards;
    /** True when the waiting image is shown. */
    protected boolean waitingShown;
    
    /**
     * Created lazily by the first message that reaches showChatMessage. It stays null until then.
     */
    protected ChatCanvas chatCanvas;
    /** True while the chat screen is shown. */
    protected boolean chatShown;
    
    /** The panel of the game buttons */
    protected ButtonPanel buttonPanel;
    /**
     * The player's hand cards.
     */
    protected Card[] handCards;
    
    /**
     * Action buttons at the bottom of the screen.
     */
    protected ImageButton[] actionButtons;
    
    /**
     * Played cards, 20 slots for each of the 3 seats. The same array is stored in
     * gameState.playedCards. Each row is drawn and laid out only up to its first hidden slot, so
     * the visible cards must form a prefix of the row.
     */
    private Card[][] cardSlots;
    /**
     * Created in the constructor with this canvas as its callback target. handlePlayRequest also
     * uses it as the lock object.
     */
    private CardTable gameState;
    /**
     * Three 16x16 frames from head.png. Frame avatar % 2 is drawn as each player's head, and frame
     * 2 is drawn over the landlord's head.
     */
    private Image[] headImages;
    /**
     * Top-left corner of each seat's head. Seat 0 is at the top right, seat 1 at the bottom centre
     * (y 130) and seat 2 at the top left.
     */
    private Rect[] seatPositions;
    private Font scoreFont;
    /**
     * Five groups of two images, one group for each action button along the bottom edge.
     */
    private Image[][] actionIcons;
    /**
     * Eight groups of three images, in the same order as cardButtons.
     */
    private Image[][] bidIcons;
    /**
     * Index 0 is start, 1 to 3 are bids of 1 to 3, 4 is the zero bid, 5 is pass, 6 is play and 7
     * is hint. onPlayerEvent and the key shortcuts rely on this order.
     */
    private ImageButton[] cardButtons;
    /**
     * Two 8x8 icons drawn in the lower-right quarter of a head. Index 0 is drawn in game state 1
     * for players in state 2, and index 1 for any player in state 4.
     */
    private Image[] statusIcons;
    
    /** True when chat notification icon was displayed. */
    private boolean chatActive;
    
    /**
     * Drawn at the top right while chatActive is set, on even values of blinkCounter only.
     */
    private Image chatIcon;
    /** Blink counter */
    private int blinkCounter;
    
    /**
     * 18x20 boxes beside each head where the countdown digits are drawn. Region 30 in
     * repaintRegion repaints the box of countdownSlot.
     */
    private Rect[] timerPositions;
    /** Which slot the countdown is drawn at. */
    private int countdownSlot;
    
    /** True while the countdown is suspended. */
    private boolean idleSuspended;
    
    /**
     * Decremented once per whole second unless idleSuspended is set. It is set back to 60 on
     * timeout, in resetTimer and in holdTimer.
     */
    private int countdownSeconds;
    /** If countdown is visible */
    public boolean countdownVisible;
    
    /**
     * Guards lastTickTime, tickRemainder, countdownSeconds and idleSuspended across onTick,
     * resetTimer, holdTimer and setCountdownSlot.
     */
    private Object tickLock;
    /**
     * Zero means no tick has been seen since the last reset. The next onTick only records its time
     * and counts nothing.
     */
    private long lastTickTime;
    /**
     * Milliseconds short of a full second, carried over to the next onTick.
     */
    private long tickRemainder;

    /**
     * Built on first use. Its items are cleared and rebuilt each time it is shown.
     */
    private Form exitForm;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Exclusive choice in which index 0 asks the other players and index 1 forces the exit. It is
     * added to the form only while fewer than 3 exit requests have been made.
     */
    private ChoiceGroup exitChoices;
    private Form settingsForm;
    /**
     * Index 0 is sound, index 1 blocks chat (the inverse of chatEnabled) and index 2 sorts by
     * size. Index 3, allow watching, exists only while not watching.
     */
    private ChoiceGroup settingsChoices;
    
    /**
     * Images and controls are not created here. The first accepted message builds them through
     * initUi.
     */
    public GameCanvas(MIDlet midlet, RoomController roomController)
    {
        lastTickTime = 0;
        tickRemainder = 0;
        
        okCommand = null;
        cancelCommand = null;
        exitChoices = null;

        this.gameWorld = (GLWorld) midlet;
        this.roomController = roomController;
        // getKeyCode maps the UP and DOWN game actions to device key codes.
        this.upKey = getKeyCode(Canvas.UP);
        this.downKey = getKeyCode(Canvas.DOWN);
        tickLock = new Object();

        gameState = new CardTable(this);
        
        //Set up the canvas for the screen.
        Screen.setup(this, true);
    }
    
      /** Handles a game message; returns false when it is not accepted. */
    public boolean handlePlayRequest(EnterRequest message)
    {
        // Message handling, control creation and the state update all run under the gameState
        // monitor, so messages arriving on different threads are applied one at a time.
        synchronized (gameState)
        {
            int ret;
            // Only handler results 1, 2 and 3 are accepted. Zero, negative values and anything
            // above 3 return false before any UI work is done.
            if ( !((ret = gameState.enterRoom(message)) > 0 && ret <= 3) )
                return false;
            
            // Fails only when the images cannot be loaded, and initialized stays false so a later
            // message tries again.
            if (!initUi())
                return false;
            
            // All game buttons are hidden and the card state is reset before gameState.update
            // runs.
            refreshButtons();
            
            // Clears the chat notification so the blinking icon stops being drawn.
            chatActive = false;
            
            gameState.onRoomEntered();
        }
        //Pass the message on to the chat screen outside the lock.
        showChatMessage(message);
        
        return true;
    }
    
    /**
     * Forwards a message to the chat screen, naming the sender's user id for message types 4 and
     * above and null for lower types.
     */
    private void showChatMessage(EnterRequest message)
    {
        int iCount;
        
        if (null == chatCanvas)
            chatCanvas = new ChatCanvas(gameWorld.display, this);
        // Each table's chat starts again while chat is enabled, after resetGame switched it off.
        chatCanvas.setActive(Util.settings.chatEnabled);
        
        iCount = 0;
        // Types from 4 upward carry a system seat number as type minus 4. For example, type 6 is
        // system seat 2, which seatOf converts to the local seat index.
        if (message.mode >= 4)
            iCount = gameState.seatOf(message.mode - 4); //System index to user's seat index
        
        chatCanvas.addMessage(message, gameState.roomNo,
                message.mode >= 4 ? gameState.players[iCount].email : null);
        
        //Notify the user if chat is enabled.
        if (Util.settings.chatEnabled){
            // The new-message alert is raised only when chat is enabled in the settings. The
            // message is added either way.
            chatCanvas.alertNew();
        }
    }

    /**
     * Loads the images, builds the focus manager, card board, bid cards, played-card slots, button
     * panel and countdown boxes, then prepares a new game. It returns false only when loading the
     * images fails.
     */
    private boolean initUi()
    {
       //Create the controls only once.
        if (!initialized)
        {
            if (!loadImages())
                return false;
            
            int iXLeft, iYTop;
            Rect iScreen = new Rect(0, 0);
            
            /*
             * Dispatches the key events to the controls added to it.
             */
            menuDispatcher = new FocusManager(this);
            
            //Creates the whole card board.
            iXLeft = 0;
            iYTop = 90;
            // The card board is a full-width strip starting at y 90, 38 pixels high, holding 20
            // hand cards.
            iScreen.set(iXLeft, iYTop, Screen.width, 38);
            
            handBoard = new CardBoard(iScreen, 20);
            handBoard.setListener(this);
            handBoard.showFrame = false;
            // The board's own card array becomes both handCards and gameState.handCards, so all
            // three names refer to the same cards.
            gameState.handCards = handCards = handBoard.getCards();
            
            // Gives each card a first 12x19 cell, moving to a new row 19 pixels lower when the
            // next cell would pass the right edge. On a 128-pixel screen the cell at x 120 wraps,
            // so 10 cards fit per row. layoutHand later repositions the cards.
            for ( int i = 0; i < handCards.length; i++)
            {
                //Wrap to the next row at the right edge.
                if (iXLeft + 12 > Screen.width)
                {
                    iYTop += 19;
                    iXLeft = 0;
                }
                
                iScreen.set(iXLeft, iYTop, 12, 19);
                handCards[i].setup(54, iScreen, true);
                handCards[i].setListener(this);
                iXLeft += 12;
                
                // Cards 17 to 19 start hidden, so only 17 hand cards are shown at first.
                if (i >= 17)
                {
                    handCards[i].setVisible(false); //Hide it.
                }
            }
            
            // Added before the button panel, which fixes the order in which the focus manager
            // holds them.
            menuDispatcher.add(handBoard);
            
            //Create the bid cards.
            gameState.tableCards = tableCards = new Card[3];
            // Three 12-wide cards spaced 14 apart span 42 pixels. On a 128-pixel screen they start
            // at x 43 and sit at 43, 57 and 71.
            iXLeft = (Screen.width - 42) / 2;
            iYTop = 2;
            for (int i = 0; i < 3; i++)
            {
                tableCards[i] = new Card(this);
                iScreen.set(iXLeft, iYTop, 12, 19);
                tableCards[i].setup(54, iScreen, true);
                tableCards[i].setEnabled(false);
                iXLeft += 14;
            }
            
            //Creates the card slots
            gameState.playedCards = cardSlots = new Card[3][20];
            
            //Set the dimensions for the card slots
            iScreen.set(16, 23, 12, 19);
            for (int i = 0; i < 3; i++)
            {
                for (int j = 0; j < 20; j++)
                {
                    cardSlots[i][j] = new Card(this);
                    cardSlots[i][j].setup(54, iScreen, false);
                    cardSlots[i][j].setEnabled(false);
                }
                layoutCardSlots(i);
            }
            
            seatPositions = new Rect[3];
            
            //Rectangles for the players head.
            seatPositions[0] = new Rect(Screen.width - 16, 23);
            
            seatPositions[1] = new Rect((Screen.width - 16) / 2, 130);
            
            seatPositions[2] = new Rect(0, 23);
            
            //The dimensions for the button panel.
            iScreen.set(0, 65, Screen.width, Screen.height - 63 - 2);
            buttonPanel = new ButtonPanel(iScreen); 
            buttonPanel.showFrame = false;
            buttonPanel.setListener(this);
            handBoard.upKey = buttonPanel.upKey = upKey;
            handBoard.downKey = buttonPanel.downKey = downKey;
            
            //Create the game action buttons.
            actionButtons = new ImageButton[5];
            int iWidth;
            for (int i = 0; i < actionButtons.length; i++)
            {
                // The five action buttons share the width equally in a 14-pixel strip at the
                // bottom. On a 128-pixel screen each is 25 wide, at x 0, 25, 50, 75 and 100,
                // leaving 3 pixels at the right.
                iScreen.x = i * (Screen.width / actionButtons.length);
                iScreen.y = Screen.height - 14;
                iScreen.width = Screen.width / actionButtons.length;
                iScreen.height = 14;
                
                actionButtons[i] = new ImageButton(iScreen);
                
                actionButtons[i].setImages(actionIcons[i][0], actionIcons[i][1], null, null);
                
                buttonPanel.add(actionButtons[i]);
            }
            
            
            //Create the start, bid and play buttons
            cardButtons = new ImageButton[8];
            for (int i = 0; i < cardButtons.length; i++)
            {
                cardButtons[i] = new ImageButton();
                // The fourth image argument takes each button's third icon frame. The second state
                // is passed null.
                cardButtons[i].setImages(bidIcons[i][0], bidIcons[i][1], null, bidIcons[i][2]);
                // All game buttons start hidden. The showFirstButton, showBidButtons and
                // showPlayButtons methods reveal them by group.
                cardButtons[i].setVisible(false); //Hidden until needed
                buttonPanel.add(cardButtons[i]);
            }
            
            iWidth = 24;
            iYTop = 65;
            
            //Layout the start button
            iScreen.set((Screen.width - iWidth) / 2, iYTop, iWidth, 14);
            cardButtons[0].setBounds(iScreen);

            // The four bid buttons form a centred 96-pixel row. On a 128-pixel screen it starts at
            // x 16.
            iWidth = 24 * 4;
            //Layout the bid buttons.
            iXLeft = (Screen.width - iWidth) / 2;
            for (int i = 1; i <= 4; i++)
            {
                iScreen.set(iXLeft, iYTop, 24, 14);
                cardButtons[i].setBounds(iScreen);
                iXLeft += 24;
            }
            
            // Pass, play and hint form a centred 72-pixel row on the same y. On a 128-pixel screen
            // it starts at x 28.
            iWidth = 24 * 3;
            //Layout button for play.
            iXLeft = (Screen.width - iWidth) / 2;
            for (int i = 5; i <= 7; i++)
            {
                iScreen.set(iXLeft, iYTop, 24, 14);
                cardButtons[i].setBounds(iScreen);
                iXLeft += 24;
            }
            
            buttonPanel.setListener(this);
            
            menuDispatcher.add(buttonPanel);
            
            // The boxes for seats 0 and 1 sit 18 pixels left of the head, and seat 2's box sits
            // just right of its head at x 18.
            timerPositions = new Rect[3];
            timerPositions[0] = new Rect(Screen.width - 16 - 18, 23, 18, 20);
            timerPositions[1] = new Rect((Screen.width - 16) / 2 - 18, 130, 18, 20);
            timerPositions[2] = new Rect(18, 23, 18, 20);
            
            //Create commands for form.
            okCommand = new Command("确定", Command.EXIT, 1);
            cancelCommand = new Command("取消", Command.EXIT, 2);
            
            // Set only after every control exists, so a failure earlier in the method leaves the
            // build to be retried.
            initialized = true;
            //Prepare data for new game.
            gameState.resetRound();
        }
        return true;
    }
    
    /**
     * Resets the visibility and the state of the buttons and cards.
     */
    public void refreshButtons()
    {
        // Clearing this flag stops the waiting image from being drawn.
        waitingShown = false;
        
        showFirstButton(false);
        showBidButtons(false);
        showPlayButtons(false);
        // Every bid is open again, also after a table left during the bidding.
        for (int i = 1; i <= 4; i++)
            cardButtons[i].setEnabled(true);
        
        //A watcher cannot use the cards.
        handBoard.setActive(!gameState.watching);
        for (int i = 0; i < handCards.length; i++)
        {
            handCards[i].setEnabled(!gameState.watching);
        }
        
        // While watching, the panel is reset and locked so its buttons no longer react.
        if (gameState.watching)
            buttonPanel.reset();
        
        buttonPanel.setLocked(gameState.watching);
        
        // The card board is hidden while gameState.resumeFlag is set.
        handBoard.setVisible(!gameState.resumeFlag);
    }
   
    /**
     * Any exception from loading or splitting the five images makes this return false. System.gc
     * runs in both cases.
     */
    private boolean loadImages()
    {
        boolean result;
        try
        {
            headImages = Util.splitImage(Image.createImage("/head.png"), 16, 16, 3, 0);
            actionIcons = Util.splitImageGroups(Image.createImage("/gamebtn.png"), 25, 14, 5, 2);
            bidIcons = Util.splitImageGroups(Image.createImage("/dyncbtn.png"), 24, 14, 8, 3);
            statusIcons = Util.splitImage(Image.createImage("/status.png"), 8, 8, 2, 0);
            chatIcon = Image.createImage("/chatmsg.png");
            result = true;
        } 
        catch (Exception ex)
        {
            result = false;
        }
        
        System.gc();
        return result;
    }
    
    /**
     * Redraws the whole screen in layers, each drawn over the previous ones. The order is
     * background, heads, scores, names, the state tips, the status icons, the chat icon, the bid
     * and played cards, the focus manager's controls, the countdown, the waiting image and finally
     * the marker.
     */
    public void paint(Graphics g) 
    {
        // The font is fetched again on every paint and stored in scoreFont.
        scoreFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(scoreFont);
        
        //Clear the screen.
        g.setColor(Screen.background);
        g.fillRect(0, 0, Screen.width, Screen.height);
        
        //Draw the roles
        g.drawImage(headImages[gameState.players[0].avatar % 2], 
                seatPositions[0].x, seatPositions[0].y, Graphics.TOP | Graphics.LEFT);
        
        g.drawImage(headImages[gameState.players[1].avatar % 2], 
                seatPositions[1].x, seatPositions[1].y, Graphics.TOP | Graphics.LEFT);
        
        g.drawImage(headImages[gameState.players[2].avatar % 2], 
                seatPositions[2].x, seatPositions[2].y, Graphics.TOP | Graphics.LEFT);
        
        //Draw the score for each role.
        g.setColor(0, 0, 0xff);
        // Seat 0's score is right-aligned under its head, seat 1's is 5 pixels right of its head,
        // and seat 2's is left-aligned under its head.
        g.drawString(gameState.players[0].totalScoreText, seatPositions[0].x + 16, seatPositions[0].y + 16, Graphics.TOP | Graphics.RIGHT);
        g.drawString(gameState.players[1].totalScoreText, seatPositions[1].x + 16 + 5, seatPositions[1].y, Graphics.TOP | Graphics.LEFT);
        g.drawString(gameState.players[2].totalScoreText, seatPositions[2].x, seatPositions[2].y + 16, Graphics.TOP | Graphics.LEFT);
        
        //Draw the names
        g.setColor(0);
        
        // Names are drawn one font line below the score for seats 0 and 2. Seat 1's name sits on
        // the same line as its score, 30 pixels right of its head. A seat no join has named has
        // no name to draw.
        if (gameState.players[0].name != null)
            g.drawString(gameState.players[0].name, seatPositions[0].x + 16, seatPositions[0].y + 16 + Screen.fontHeight, Graphics.TOP | Graphics.RIGHT);
        if (gameState.players[1].name != null)
            g.drawString(gameState.players[1].name, seatPositions[1].x + 16 + 30, seatPositions[1].y , Graphics.TOP | Graphics.LEFT);
        if (gameState.players[2].name != null)
            g.drawString(gameState.players[2].name, seatPositions[2].x , seatPositions[2].y + 16 + Screen.fontHeight, Graphics.TOP | Graphics.LEFT);
        
        // In game state 7 the status text is drawn at the top left.
        if (gameState.phase == 7)
        {
            g.drawString(gameState.scoreText, 2, 4, Graphics.TOP | Graphics.LEFT);
        }
    
        /*
         * Draw the landlord mark
         */
        if (gameState.landlordSeat != -1)
        {
            // A landlordSeat of -1 means no landlord. Otherwise frame 2 is drawn over that seat's
            // head.
            g.drawImage(headImages[2],
                    seatPositions[gameState.landlordSeat].x, seatPositions[gameState.landlordSeat].y, Graphics.TOP | Graphics.LEFT);
        }
        
        /*
         * Draw the tips for current game state, such as the last bid.
         */
        switch (gameState.phase)
        {
            case 1:
                
                for (int i = 0; i < 3; i++)
                    if (2 == gameState.players[i].state)
                    {
                        g.drawImage(statusIcons[0], 
                            seatPositions[i].x + 8, seatPositions[i].y + 8, Graphics.TOP | Graphics.LEFT);
                    }
                break;

            case 5:
                // A lastBid of -1 means no bid has been made yet, so no tip is drawn.
                if (-1 == gameState.lastBid)
                    break;
                g.setColor(0xff, 0, 0);
                int iRoleID;
                //The seat before the current one made the last bid.
                iRoleID = gameState.currentSeat > 0 ? gameState.currentSeat - 1 : 2;
                String sTips;
                
                //We show pass if role choice not call bid.
                if (gameState.lastBid <= 0 || gameState.lastBid > 3)
                    sTips = "\u4e0d\u53eb"; //Bu jiao
                else
                {
                    sTips = Integer.toString(gameState.lastBid);
                    sTips= sTips + "\u5206"; //Fen.
                }
                
                switch (iRoleID)
                {
                    case 0:
                        g.drawString(sTips, 
                                seatPositions[0].x - 5, seatPositions[0].y, Graphics.TOP | Graphics.RIGHT);
                        break;
                        
                    // Seat 1's tip is drawn near the centre of the y 65 row rather than beside its
                    // head.
                    case 1: 
                        g.drawString(sTips,
                                Screen.width / 2 - 10, 65, Graphics.TOP | Graphics.LEFT);
                        break;
                        
                    case 2:
                        g.drawString(sTips, 
                            seatPositions[2].x + 16 + 5, seatPositions[2].y, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                break;
        }

        
        /*
         * Draw the role state.
         */
        for (int i = 0; i < 3; i++)
            if (4 == gameState.players[i].state)
            {

                g.drawImage(statusIcons[1], 
                    seatPositions[i].x + 8, seatPositions[i].y + 8, Graphics.TOP | Graphics.LEFT);
            }
      
        // blinkCounter rises by one each second while chatActive is set, so the icon shows and
        // hides on alternate seconds.
        if (chatActive && blinkCounter % 2 == 0)
            g.drawImage(chatIcon, Screen.width - 2, 4, Graphics.TOP | Graphics.RIGHT);

        /*
         * Draw the bid cards
         */
        for (int i = 0; i < tableCards.length; i++)
            tableCards[i].paint(g);
        
        /*
         * Draw the slot cards.
         */
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 20; j++)
        {
            // A row stops at its first hidden slot, matching the prefix rule of layoutCardSlots.
            if (!cardSlots[i][j].isVisible())
                break;
            cardSlots[i][j].paint(g);
        }

        //Draws the menu dispatcher holding objects.
        if (menuDispatcher != null)
            menuDispatcher.paint(g);
        
        // The countdown is not drawn while the game is resuming.
        if (!gameState.resumeFlag)
        {
            drawCountdown(g);
        }
        
        /*
         * Draw the waiting image.
         */
        if (waitingShown)
        {
            // The waiting image is drawn only if one was loaded. It is centred horizontally at y
            // 65, over the game buttons.
            if (null != Util.waitingImage)
                g.drawImage(Util.waitingImage,
                (Screen.width - Util.waitingImage.getWidth()) / 2,  65, Graphics.TOP | Graphics.LEFT);
        }
        
        //Marker beside the last action button.
        g.setColor(0x69ea);
        // Fills x 125 to 127 at the height of the last action button. On a 128-pixel screen these
        // are the 3 pixels left over by the five 25-pixel buttons.
        g.fillRect(125,
                actionButtons[4].getY(), 3, 14);
    }
    
    /**
     * Every press goes to the focus manager unfiltered. Game shortcuts are handled on release
     * only.
     */
    protected void keyPressed(int iKeyCode)
    {
        //Pass all key event to module dispatcher to handle.
        menuDispatcher.keyPressed(iKeyCode);
    }
    
    /**
     * The pound and star keys work even while watching. The number shortcuts work only while
     * playing, and every key is also passed on to the focused control.
     */
    protected void keyReleased(int iKeyCode)
    {
        /*
         * Control keys, handled first directly.
         */
        switch (iKeyCode)
        {
            case KEY_POUND:
                resetIdleTimer();
                //Toggle cards sorting mode.
                gameState.sortMode = 0 == gameState.sortMode ? 1 : 0;
                gameState.sortHand();
                layoutHand();
                // Region 4 has no case of its own in repaintRegion, so the whole screen is
                // repainted.
                repaintRegion(4);
                break;
            case KEY_STAR:
                //Switch the sound on or off
                Settings.sound = !Settings.sound;
                resetIdleTimer();
                break;
        }
        
        if (gameState.watching)
            return;
        //Shortcut keys for the buttons.
        resetIdleTimer();
        switch (iKeyCode)
        {
            case KEY_NUM0: //Start or no bid
                // The button is passed as the source with event 1001, so onPlayerEvent runs the
                // same branch as for the button itself. In state 1 this starts the game, and in
                // any other state it bids zero.
                if (gameState.phase == 1)
                   onPlayerEvent(cardButtons[0], 1001);
                else
                    onPlayerEvent(cardButtons[4], 1001);
                break;
                
            case KEY_NUM1: //Bid 1 or pass
                // In bidding state 5 the key bids 1, and in any other state it passes. Keys 2 and
                // 3 follow the same pattern for bid 2 or play, and bid 3 or hint.
                if (gameState.phase == 5)
                    onPlayerEvent(cardButtons[1], 1001);
                else
                    onPlayerEvent(cardButtons[5], 1001);
                break;
                
            case KEY_NUM2: //Bid 2 or play
                if (gameState.phase == 5)
                    onPlayerEvent(cardButtons[2], 1001);
                else
                    onPlayerEvent(cardButtons[6], 1001);
                break;
                
            case KEY_NUM3: //Bid 3 or hint
                if (gameState.phase == 5)
                    onPlayerEvent(cardButtons[3], 1001);
                else
                    onPlayerEvent(cardButtons[7], 1001);
                break;
        }
        
        //Pass this key to focused control.
        menuDispatcher.keyReleased(iKeyCode);
    }
    
    protected void pointerPressed(int x, int y)
    {
        //Nothing to do here.
    }

    /**
    * Called when the Displayable is made visible. This method is called before the Displayable is actually
    * painted on the display, and can be used to allocate and initialize resources that are needed only when the
    * Displayable is visible.
    */
    protected void showNotify() 
    {
        //Repaint the whole screen when shown.
        repaintRegion(0);
    }
    
    /**
     * Shows or hides the waiting image. Region 3 falls to the default case, a full repaint.
     */
    public void showWaiting(boolean shown)
    {
        this.waitingShown = shown;
        repaintRegion(3);
    }
    
    public void resetGame(boolean waitForInit)
    {        
        // Shows room screen 0, resets the game state, hides the game buttons and deactivates the
        // chat screen if it exists.
        roomController.show(0);
        
        gameState.disconnect(waitForInit);
        
        //Update the buttons.
        refreshButtons();
        
        if (null != chatCanvas)
            chatCanvas.setActive(false);
 

        System.gc();
    }

    /*
    * Updates the buttons when the game state changed.
    */
   public void onStateChanged(int iState)
   {
       // Seat 1 is the local player. The buttons react only when it is that seat's turn.
       int iRole = gameState.currentSeat;

       switch (iState)
       {
           case 1:
               // While a game is being replayed, the start button is neither shown nor focused.
               if (!gameState.replaying)
               {
                   showFirstButton(true);
                   buttonPanel.select(cardButtons[0]);
               }
               break;

           case 5: //Bidding
               // Bid buttons at or below the highest bid so far are disabled. Buttons 1 to 4 are
               // enabled again at the end of the round (state 8) and by refreshButtons, which runs on
               // entering a table, at each deal and on leaving the table.
               int iDisable = gameState.baseScore;
               showFirstButton(false);
               if (1 == iRole)
               {
                   if (1 == iDisable)
                       cardButtons[1].setEnabled(false);
                   else if (2 == iDisable)
                   {
                       cardButtons[1].setEnabled(false);
                       cardButtons[2].setEnabled(false);
                   }
                   if (!gameState.replaying)
                       showBidButtons(true);
                   //Active the bid button which were not disabled.
                   buttonPanel.select(cardButtons[iDisable + 1]);
               } else
               {
                   // On other players' turns the bid buttons and the waiting image are hidden.
                   showBidButtons(false);
                   showWaiting(false);
               }
               break;

           case 3:
               showFirstButton(false);
               buttonPanel.select(cardButtons[7]);
               break;

           case 7: //Playing
               showFirstButton(false);
               showBidButtons(false);
               
               if (iRole == 1)
               {
                    // Pass and hint are enabled only when leading is 0 or less. onPlayerEvent also
                    // refuses a pass while leading is positive.
                    cardButtons[5].setEnabled(gameState.leading <= 0);
                    
                    cardButtons[7].setEnabled(gameState.leading <= 0);

                    updatePlayButton();
                    
                    // When a panel button has focus, the focus moves to the card board if leading
                    // is positive, and to the hint button otherwise.
                    if ( null != buttonPanel.getSelected())
                    {
                        if (gameState.leading > 0)
                        {
                            menuDispatcher.setFocus(handBoard);
                        }
                        else
                            buttonPanel.select(cardButtons[7]);                     
                    }
                    if (!gameState.replaying)
                        showPlayButtons(true);
               } 
               else
                {
                    showPlayButtons(false);
                    showWaiting(false);
                }
               break;
               
           case 8:
                // At the end of a round, the bid buttons are enabled again, every hand card is
                // disabled and the panel is locked.
                for ( int i = 1; i <= 4; i++)
                {
                    cardButtons[i].setEnabled(true);
                }
               
                //Disable all the cards.
                handBoard.setActive(false);
                for ( int i = 0; i < handCards.length; i++)
                {
                    handCards[i].setEnabled(false);
                }
                buttonPanel.setLocked(true);
                               
               break;
       }
   }
    
    /**
     * Places one seat's visible played cards in steps of 9 pixels, so the 12-pixel cards overlap,
     * and starts each new row 9 pixels lower.
     */
    public void layoutCardSlots(int iRole)
    {
        int iSX, iSY;
        int iCount;
        switch (iRole)
        {
            case 2:
                iSY = 23;
                iSX = 16;
                // Seat 2 is left-aligned from (16, 23) and wraps once a card would pass width
                // minus 16. On a 128-pixel screen the cards sit at x 16 to 97, ten per row.
                for ( int i = 0; i < 20; i++)
                {
                    if (!cardSlots[2][i].isVisible())
                        break;
                    
                    if (iSX + 12 > Screen.width - 16)
                    {
                        iSY += 9;
                        iSX = 16;
                    }
                    
                    cardSlots[2][i].setPosition(iSX, iSY);
                    iSX += 9;
                }
                break;
                
            case 1: //Own seat
                //Center the cards horizontally.
                iSY = 65;
                iCount = 0;
                for (int i = 0; i < 20; i++)
                    if (cardSlots[1][i].isVisible())
                        iCount++;
                    else
                        break;
                
                // Seat 1's row is 12 + (count - 1) * 9 pixels wide and centred. For example, 5
                // cards on a 128-pixel screen give (128 - 12 - 36) / 2 = 40.
                iSX = (Screen.width - 12 - (iCount - 1) * 9) / 2;
                if (iSX < 0)
                    iSX = 0;
                
                for (int i = 0; i < iCount ; i++)
                {
                    if (iSX + 12 > Screen.width) 
                    {
                        iSX = 0;
                        iSY += 9;
                    }
                    cardSlots[1][i].setPosition(iSX, iSY);
                    iSX += 9;
                }
                break;
                
            case 0:
                //Align the cards to the right side.
                iSY = 44;
                iCount = 0;
                for (int i = 0; i < 20; i++)
                    if (cardSlots[0][i].isVisible())
                        iCount++;
                    else
                        break;
                
                // Seat 0 is right-aligned so the last card ends at width minus 16, but it never
                // starts left of x 16.
                iSX = Screen.width - 16 - 12 - (iCount - 1) * 9;
                
                if (iSX < 16)
                    iSX = 16;
                
                for (int i = 0; i < iCount; i++)
                {
                    if (iSX + 12 > Screen.width - 16) 
                    {
                        // After a wrap, the row is placed again from the number of cards still
                        // left. With 12 cards on a 128-pixel screen, the first row holds 10 cards
                        // from x 16, and the remaining two go to x 91 and 100, 9 pixels lower.
                        iSX = Screen.width - 16 - 12 - (iCount - i - 1) * 9;
                        
                        iSY += 9;
                    }
                    
                    cardSlots[0][i].setPosition(iSX, iSY);
                    iSX += 9;
                }
                break;    
        }       
    }
    
    /**
    * Positions the hand cards in one row, or in two rows when they do not fit,
    * and updates the card board. Calls repaintRegion(4) when all done.
    */
   public void layoutHand()
   {
       int iY;
       //True until the second row starts.
       boolean bTwoRows = false;
       //Index of the first card of the second row.
       int iSplit = 0;
       int iCount;
       int iIndex;
       int iX;
       //Row number of the current card.
       int j;

       iCount = gameState.players[1].cardCount;
       // One centred row at y 99 fits when count * 12 is no wider than the screen. On a 128-pixel
       // screen that means up to 10 cards.
       iX = (Screen.width - (iCount - 1) * 12 - 12) / 2;
       if (iX < 0)
       {
           //Too wide for one row: put the first half into an upper row.
           bTwoRows = true;
           // For two rows, the first half goes on a row at y 90 and the rest are centred 19 pixels
           // lower. For example, 17 cards on a 128-pixel screen give 8 cards from x 16, then 9
           // cards from x 10 at y 109.
           iSplit = iCount / 2;
           iX = (Screen.width - (iSplit - 1) * 12 - 12) / 2;
           iY = 90;
       }
       else
           iY = 99;

       j = 1;
       iIndex = 1;
       for ( int i = 0; i < iCount; i++)
       {
           Card iButton = handCards[i];
           // Stops at the first hidden card, so only a visible prefix is positioned.
           if (!iButton.isVisible())
               break;
           
           if (bTwoRows && i >= iSplit)
           {
               bTwoRows = false;
               iX = (Screen.width - (iCount - i - 1) * 12 - 12) / 2;
               iY += 19;
               j++;
               iIndex = 1;
           }
           // A raised (selected) card is drawn higher by its raise height on the same row.
           if (iButton.isSelected())
               iButton.setPosition(iX, iY - iButton.getOffset());
           else
               iButton.setPosition(iX, iY);
           iX += 12;
           
           //Row in the high 16 bits, column in the low 16 bits.
           iButton.gridPosition = (j << 16) | iIndex;
           iIndex++;
       }

       // The board gets the count and number of rows before it recomputes its bounds.
       handBoard.cardCount = iCount;
       handBoard.rows = (short) j;
       
       // The items follow the sorted cards, so left and right walk the hand in its drawn order.
       handBoard.syncCards();
       handBoard.updateBounds();

       //Update my screen
       repaintRegion(4);
   }

    /**
     * Repaints one area of the screen. Region 30 is the current countdown box, region 40 is the
     * 20x20 chat icon corner, and every other value, such as 0, 3 or 4, repaints the whole screen.
     */
    public void repaintRegion( int iRegion)
    {
        int iOriginX = 0;
        int iOriginY = 0;
        int iWidth = 0;
        int iHeight = 0;
        if (gameState.resumeFlag)
        {
            // While resuming, only full-screen requests go through, so every partial repaint is
            // dropped.
            if (0 != iRegion) //Only full repaints while resuming
            {
                return;
            }
        }
        
        switch (iRegion)
        {
            case 30: //Timer Clock
                // A countdownSlot outside 0 to 2 repaints nothing.
                if (countdownSlot >= 0 && countdownSlot < timerPositions.length)
                {
                    iOriginX = timerPositions[countdownSlot].x;
                    iOriginY = timerPositions[countdownSlot].y;
                    iWidth = timerPositions[countdownSlot].width;
                    iHeight = timerPositions[countdownSlot].height;
                }
                else
                    return;
                break;
            case 40: //chatNotifyRegion 
                iOriginX = Screen.width - 20;
                iOriginY = 0;
                iWidth = 20;
                iHeight = 20;
                break;
              
            case 0: // 整个屏幕
                
            default:
                iOriginX = 0;
                iOriginY = 0;
                iWidth = Screen.width;
                iHeight = Screen.height;
        }
        
        repaint(iOriginX, iOriginY, iWidth, iHeight);
    }
    
    public void resetIdleTimer()
  {
       // User activity is not reported while both resumed and resumeFlag are set.
       if (gameState.resumed && gameState.resumeFlag)
                return;
      Util.onUserAction();
  }
    
    public void onPlayerEvent(Object source, int iEvent)
    {
        // Event 1002 is ignored before it even counts as user activity.
        if (1002 == iEvent)
            return;
        
        // Reports user activity for every other event, before the event's own handling.
        Util.onUserAction();
        
        // Buttons are told apart by identity against the cardButtons and actionButtons arrays.
        if (source instanceof ImageButton)
        {
            if (source == cardButtons[6]) // Play
            {
                gameState.playSelected();
            } else if (source == cardButtons[7]) // Hint
            {
                // A successful hint re-checks whether the play button should be enabled.
                if (gameState.nextHint())
                    updatePlayButton();
            } else if (source == cardButtons[5]) // Pass
            {
                // While leading is positive, passing is refused.
                if (gameState.leading > 0)
                    return;
                
                gameState.passTurn();
            } else if (source == cardButtons[1]) //Bid 1
            {
                gameState.sendBid(1);
            } else if (source == cardButtons[2]) //Bid 2
            {
                gameState.sendBid(2);
            } else if (source == cardButtons[3]) //Bid 3
            {
                gameState.sendBid(3);
            } else if (source == cardButtons[4]) // 0 Bid
            {
                gameState.sendBid(0);
            } else if (source == cardButtons[0]) //Start playing
            {
                // Only a start the game state accepts hides the start button, moves focus to the
                // exit button and shows the waiting image.
                if (gameState.sendStart())
                {
                    //Hide this button.
                    showFirstButton(false);
                    buttonPanel.select(actionButtons[0]);
                    
                    //Show the waiting image.
                    showWaiting(true);
                }
            }
            else if (source == actionButtons[0]) // Exit
            {
                   // While watching, the exit button just resets the game and waits for a new
                   // one.
                   if (gameState.watching)
                   {
                       resetGame(true);
                       return;
                   }
                //判断最低盘数要求
                    if (!gameState.isOnline())
                    {
                        Util.showAlert("退出提示","您还没有玩够比赛的盘数，现在不能退出");
                        return;
                    }
                if (gameState.isReady())
                    confirmExit();
                else
                {
                    showExitForm();
                }
            } else if (source == actionButtons[1]) // Settings
            {
                showSettings();
            } else if (source == actionButtons[2]) // History
            {
                // Lists the cards of seats 0, 2 and 1. Only the local seat passes true to
                // formatCards, and only while not watching.
                Util.showInfo(new StringBuffer().append("\u4e0a\u5bb6:\n").append(Util.formatCards(gameState.playedCards[0], false)).append("\n\u4e0b\u5bb6:\n"
                ).append(Util.formatCards(gameState.playedCards[2], false)).append("\n\u672c\u5bb6:\n"
                ).append(Util.formatCards(gameState.playedCards[1], !gameState.watching)).toString());
            } else if (source == actionButtons[3]) // Chat
            {
                if (Util.settings.chatEnabled)
                {
                    // Setting chatShown stops new-message notifications until setChatState(2)
                    // clears it.
                    chatShown = true;
                    chatActive = false;
                    repaintRegion(40);
                    gameWorld.display.setCurrent(chatCanvas);
                } else
                {
                    Util.showAlert("\u804a\u5929\u63d0\u793a", "聊天功能已被屏蔽，请在游戏设置中开启聊天功能。");
                }
            } else if (source == actionButtons[4]) // Help
            {
                String sHelp;
                sHelp = "游戏规则:\n" +
                        "该游戏由三个人玩，用一副牌，地主为一方，其余两家为另一方，双方对战，先出完牌的一方获胜。\n" +
                        " \n" +
                        "操作控制:\n" +
                        "三家都开始后，按出牌顺序叫分，叫完后叫的最大分的为地主，地主最先出牌。轮到用户跟牌时，用户可按[过牌]按钮表示不跟或按[提示]按钮由程序按规则查找可出的牌，然后按[出牌]按钮出牌。\n" +
                        "快捷键:\n" +
                        "0:开始或不叫分\n" +
                        "1:叫1分或过牌\n" +
                        "2:叫2分或出牌\n" +
                        "3:叫3分或提示\n" +
                        "*:声音开关\n" +
                        "#:牌排列顺序\n";
                Util.showHelp(sHelp, "斗地主游戏帮助");
            }
        } else if (source instanceof Card)
        {
            // Card events 2001 and 2002 re-check the play button against the new selection.
            if (2001 == iEvent || 2002 == iEvent)
                updatePlayButton();
        }
        else if (source == buttonPanel)
        {
            // Handles the focus leaving the button panel unless watching, choosing where it
            // goes from the focused button and whether any hand card is selected.
            if (gameState.watching)
                return;
            
            //Detect the focused button.
            ImageButton iFocused;
            iFocused = (ImageButton)buttonPanel.getSelected();

            //Check to see if user selected some handCards.
            boolean bSelectedCard= false;
            //Check to see if an action button is focused.
            boolean bActionButton = false;
            
            for (int i = 0; i < actionButtons.length; i++)
            {
                if (iFocused == actionButtons[i])
                {
                    bActionButton = true;
                    break;
                }
            }

            for (int i = 0; i < handCards.length; i ++)
            {
                if (handCards[i].isSelected())
                {
                    bSelectedCard = true;
                    break;
                }
            }
            
            if (iEvent == Control.FOCUS_OUT_NEXT)
            {
                if (bActionButton)
                {
                    if (bSelectedCard)
                        menuDispatcher.setFocus(handBoard);
                    else
                        trySelectHint();
                }
                else
                    buttonPanel.select(actionButtons[0]);
            }
            else if (iEvent == Control.FOCUS_OUT_PREV)
            {
                // Moving back from the action row tries a game button first, then the card board.
                // From a game button it goes to the card board if cards are selected, and
                // otherwise to the exit button.
                if (bActionButton)
                {
                    if (!trySelectHint())
                        menuDispatcher.setFocus(handBoard);
                }
                else if (bSelectedCard)
                {
                    menuDispatcher.setFocus(handBoard);
                }
                else
                {
                    buttonPanel.select(actionButtons[0]);
                }
            }
        }
        else if (source == handBoard)
        {   
            // Card board event 1050 moves the focus to a game button, or to the exit button if
            // none is visible. Event 1051 always moves it to the exit button.
            if (1050 == iEvent)
            {
                if (!trySelectHint())
                    buttonPanel.select(actionButtons[0]);
            }
            else if (1051 == iEvent)
            {
                buttonPanel.select(actionButtons[0]);
            }
        }
    }
    
    /**
     * Focuses a visible game button, preferring the play or the hint button.
     * Returns false when no game button is visible.
     */
    private boolean trySelectHint()
    {
        int i;
        boolean bFound = false;
        // The loop leaves i at the first visible game button, which is used as the fallback below.
        for (i = 0; i < cardButtons.length; i++)
        {
            if (cardButtons[i].isVisible())
            {
                bFound = true;
                break;
            }
        }
        
        if (false == bFound)
            return false;

        // When the selection can be played, only the play button is preferred. When it cannot,
        // only the hint button is. Otherwise the first visible button gets the focus.
        if (gameState.hasSelection())
        {
            if (cardButtons[6].isVisible())
            {
                buttonPanel.select(cardButtons[6]);
                return true;
            }
        } 
        else if (cardButtons[7].isVisible())
        {
            buttonPanel.select(cardButtons[7]);
            return true;
        }
        
        //Fall back to the first visible button.
        buttonPanel.select(cardButtons[i]);
        return true;
    }
    
    /**
     * Selection changes need no handling on this screen.
     */
    public void onSelectionChanged(Object sender, boolean value)
    {
    }
    
    /**
     * Indices 1 to 4 include the zero-bid button.
     */
    public void showBidButtons(boolean bVisible)
    {
       for ( int i = 1; i <= 4; i++)
       {
           cardButtons[i].setVisible(bVisible);
       }
       repaintRegion(3);
    }
    
    public void showPlayButtons(boolean bVisible)
    {
       for ( int i = 5; i <= 7; i++)
       {
           cardButtons[i].setVisible(bVisible);
       }
       repaintRegion(3);
    }
    
    public void showFirstButton(boolean bVisible)
    {
        cardButtons[0].setVisible(bVisible);
        repaintRegion(3);
    }
    
    // Enables the play button when the selected cards can be played.
    public void updatePlayButton()
    {
        int iPlayIndex = 6; //Index of the play button in cardButtons.
        
        // The button's enabled state is compared with hasSelection, and it is changed and refreshed
        // only when the two differ.
        boolean bCanPlay = gameState.hasSelection(),
                bEnabled = cardButtons[iPlayIndex].isEnabled();
        
        //Update the button only when its state changes.
        if ( (bEnabled && !(bCanPlay)) ||
                !(bEnabled) && bCanPlay)
        {
            cardButtons[iPlayIndex].setEnabled(bCanPlay);
            cardButtons[iPlayIndex].refresh();
        }
    }
    
    /**
    * Handles the answer of a dialog.
    */
   public void onMenuCommand(int menuType, int event)
   {
      // Dialog type 5 only goes back through gameWorld. Event 1 resets the game without waiting.
      // Events 2, 4, 5 and 6 act only for dialog type 3.
      resetIdleTimer();
           
      if (menuType == 5)
      {
           gameWorld.back();
          return;
      }
      
      switch (event)
      {
         case 1:
            resetGame(false);
            return;
            
         case 2:
             if (3 == menuType)
             {
                 resetGame(true);
                 return;
             }
             break;
             
         case 3:
              // Event 3 answers true for dialog type 3 and false for any other type.
              if (3 == menuType)
                gameState.answerQuitRequest(true);
              else
                  gameState.answerQuitRequest(false);
             break;
          
          case 4:
              if (3 == menuType)
              {
                  gameState.sendQuit();
                  resetGame(false);
                  return;
              }
              break;
              
          case 5:
              if (3 == menuType)
              {
                  gameState.sendPending();
                  resetGame(false);
                  return;
              }
              break;
              
          case 6:
              if (3 == menuType)
              {
                  gameState.finishExit();
                  // finishExit has shown the rooms when the notice resets the game.
                  return;
              }
              break;
      }
    
      // Events that neither reset the game nor go back return the display to this canvas.
      gameWorld.display.setCurrent(this);
   }
   
    public void setCountdownSlot(int slot)
    {
        // If the countdown was showing, its old box is repainted with the countdown hidden, then
        // the slot changes and the countdown shows again in the new box.
        boolean wasVisible = countdownVisible;
        synchronized (tickLock)
        {
            if (wasVisible)
            {
                countdownVisible = false;
                repaintRegion(30);
            }

            countdownSlot = slot;
            if (wasVisible)
            {
                countdownVisible = true;
                repaintRegion(30);
            }
        }
    }

    /**
     * Adds the time since the previous tick to the carried remainder and runs one countdown step
     * for each whole second. For example, ticks at 5000, 5700 and 6500 carry 700 ms and then run
     * one step, keeping 500. A gap of 3200 ms runs three steps and keeps 200.
     */
    public void onTick(long tickTime) 
    {
        synchronized (tickLock) 
        {
            // The first tick after a reset sets the baseline, so the time before the reset is not
            // counted.
            if (0 == lastTickTime)
                lastTickTime = tickTime;
            
            long ms = tickTime - lastTickTime + tickRemainder;
            lastTickTime = tickTime;
            
            //Process tick when a full second is elapsed.
            if (ms < 1000)
            {
                tickRemainder = ms;
                return;
            }
            
            else
            {
                int seconds = (int) (ms / 1000);
                tickRemainder = ms % 1000;

                for (int i = 0; i < seconds; i++) 
                {
                    tickSecond();
                }
 
            }
        }
    }

    /**
     * Runs under tickLock through onTick, so gameState.onTimeout is also called while the lock is
     * held.
     */
    private void tickSecond()
    {
        //Blink the chat icon.
        if (chatActive) 
        {
            // The chat icon keeps blinking even while the countdown is suspended.
            blinkCounter++;
            repaintRegion(40);
        }

        if (idleSuspended)
        {
            return;
        } 
        
        countdownSeconds--;
        if (countdownVisible)
            repaintRegion(30);
        
        // At zero the count restarts from 60 before the game state is told of the timeout.
        if (countdownSeconds <= 0)
        {
            //Timeout, reset counting.
            countdownSeconds = 60;
            
            gameState.onTimeout();
        }
    }
    
    /**
    * Restarts the countdown.
    */
   public void resetTimer()
   {
      // Clearing lastTickTime and the remainder makes the new 60 seconds start at the next tick.
      synchronized (tickLock)
      {
         lastTickTime = 0;
         tickRemainder = 0;
         countdownSeconds = 60;
         
         idleSuspended = false;
      }
   }
    
    /**
    * Suspends the countdown and resets it.
    */
   public void holdTimer()
   {
      synchronized (tickLock)
      {
         // Suspends counting and refills the 60 seconds. tickSecond skips the countdown until
         // resetTimer clears the flag.
         idleSuspended = true;
         
         countdownSeconds = 60;
      }
   }
    
    private void drawCountdown(Graphics g) 
    {
        // A countdownSlot outside 0 to 2 (no seat to act, at the end of a round) draws nothing.
        if (countdownVisible && countdownSlot >= 0 && countdownSlot < timerPositions.length) 
        {
            int color = g.getColor();
            final String str;
 
            // Values below 10 are padded to two digits, so 5 is drawn as 05. The previous colour
            // is restored afterwards.
            if (countdownSeconds < 10)
                str = new StringBuffer().append("0").append(Integer.toString(countdownSeconds)).toString();
            else
                str = Integer.toString(countdownSeconds);

            g.setColor(0xff, 0, 0);
            g.drawString(str, timerPositions[countdownSlot].x, timerPositions[countdownSlot].y, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        }
    }
    
    /**
     * Try exit game by ask for user confirmation.
     */
    public void confirmExit()
    {
        // Shows a confirmation dialog with this canvas as its listener. The answer arrives in
        // onMenuCommand.
        Util.showDialog("游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。\n您一定要退出本游戏吗？",
                this, 2, 2);
    }

    /**
     * Lets the user choose between requesting and forcing the exit.
     */
    private void showExitForm()
    {
        final String c_szRequestMsg = "强行退出游戏将被扣分，您想征求其它用户的意见吗?";
        final String c_szEnforceMsg = "您不能再请求退出游戏，强行退出游戏将被扣分，您确定要强行退出吗?";
        final String c_szTitle = "退出提示";
        
        // The form and its choice group are created once. Every call removes all items from the
        // end first, then appends them again.
        if (null == exitForm)
        {
            exitForm = new Form(c_szTitle);
            exitForm.addCommand(okCommand);
            exitForm.addCommand(cancelCommand);
            exitForm.setCommandListener(this);
            String[] itemList = {"请求退出", "强行退出"};
            exitChoices = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, itemList, null);
        }
        
        for (int i = exitForm.size() - 1; i >= 0; i--)
            exitForm.delete(i);
        
        String text;
        // Below 3 requests, the form offers the choice between asking and forcing. From 3 onward
        // it shows only the forced-exit message.
        if (gameState.requestCount < 3)
        {
            //Show the request and enforce exit option.
            text = c_szRequestMsg;
        }
        else 
        {
            //Show the only enforce exit option.
            text = c_szEnforceMsg;
        }
        
        if (gameState.requestCount < 3)
            exitForm.append(exitChoices);
        
        exitForm.append(text);
        
        gameWorld.display.setCurrent(exitForm);
    }

    public void commandAction(Command c, Displayable d) 
    {
        resetIdleTimer();
        // OK on the exit form asks the others when fewer than 3 requests have been made and the
        // first choice is selected. Otherwise it forces the exit and resets the game.
        if (c == okCommand) 
        {
            if (d == exitForm)
            {
                // When 3 or more requests have been made, the choice group is not on the form, and
                // the short-circuit means its selection is not read.
                if (gameState.requestCount < 3 && 
                        exitChoices.getSelectedIndex() == 0 ) 
                {
                    gameState.sendQuitRequest();

                    //Wait for the answers of the other players.
                    String szWaiting = "正在等待其它用户应答...";
                    Alert enquing = new Alert("游戏提示");
                    enquing.setType(AlertType.INFO);
                    enquing.setTimeout(15000); 
                    enquing.setString(szWaiting);
                    
                    // The alert shows for 15 seconds, then the display returns to this canvas.
                    gameWorld.display.setCurrent(enquing, this);
                } 
                else
                {
                    gameState.sendQuit();
                    
                    resetGame(false);
                }
            }
            else if (d == settingsForm)
            {
                // OK on the settings form saves the choices. Cancel on either form just returns to
                // this canvas.
                saveSettings();
                gameWorld.display.setCurrent(this);
            }
        }
        else if (c == cancelCommand)
        {
            gameWorld.display.setCurrent(this);
        }
    }

    /**
     * Select the buttons.
     * @param iButtonIndex Index of the buttons from left to right.
     */
    public void selectButton(int iButtonIndex)
    {
        buttonPanel.select(actionButtons[iButtonIndex]);
    }
    
    /**
     * Moves the focus to the card board.
     */
    public void focusHandBoard()
    {
        menuDispatcher.setFocus(handBoard);
    }
    
    private void showSettings()
    {
        // All four labels exist when the form is first built. After that the last item is removed
        // on every call and added back only while not watching, so index 3 exists only then.
        String[] itemList = {"开启声音提示", "屏蔽聊天消息", "按牌大小排序", "允许旁观"};
        
        if (null == settingsForm)
        {
            settingsForm = new Form("游戏设置");
            settingsChoices = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, itemList, null);
            settingsForm.append(settingsChoices);
            settingsForm.addCommand(okCommand);
            settingsForm.addCommand(cancelCommand);
            settingsForm.setCommandListener(this);
        }
        
        //remove last added item
        if (settingsChoices.size() > (itemList.length - 1))
            settingsChoices.delete(itemList.length - 1);
        
        //The watch option is only offered while not watching.
        if (!gameState.watching)
        {
            settingsChoices.append("允许旁观", null);
            settingsChoices.setSelectedIndex(itemList.length - 1, Util.settings.showCards);
        }
        
        settingsChoices.setSelectedIndex(0, Settings.sound);
        // The second item means chat is blocked, so it shows the inverse of chatEnabled.
        settingsChoices.setSelectedIndex(1, !Util.settings.chatEnabled);
        settingsChoices.setSelectedIndex(2, gameState.sortMode == 1);
        
        gameWorld.display.setCurrent(settingsForm);
    }
    
    private void saveSettings()
    {
        Settings.sound = settingsChoices.isSelected(0);
        // Holds the inverse of the blocked item, which is the new chatEnabled value. Disabling
        // chat also clears the pending notification.
        boolean close = !settingsChoices.isSelected(1);
        if (Util.settings.chatEnabled != close) 
        {
            Util.settings.chatEnabled = close;
            chatCanvas.setActive(close);
            
            if (!close)
            {
                chatActive = false;
            }
        }

        // A change of sort mode is stored in both the game state and the settings, then the hand
        // is re-sorted and laid out again.
        int sort = settingsChoices.isSelected(2) ? 1 : 0;
        if (sort != gameState.sortMode) 
        {
            gameState.sortMode = sort;
            Util.settings.altSortOrder = settingsChoices.isSelected(2);
            gameState.sortHand();
            layoutHand();
            
            repaintRegion(4);
        }

        // The watch option is read only when its item is present. Only an actual change is stored
        // and sent to the game state as 1 or 0.
        if (!gameState.watching && settingsChoices.size() > 3) 
        { 
            boolean stat = settingsChoices.isSelected(3);
            if (Util.settings.showCards != stat) 
            {
                Util.settings.showCards = stat;
                if (!gameState.watching)
                {
                    gameState.sendShowCards(stat ? 1 : 0);
                }
            }
        }    
    }
    
    public void setChatState(int state)
    {   
       // State 1 (a new message) starts the blinking icon unless chatShown is set. State 2 clears
       // chatShown so later messages notify again.
       switch (state) 
        {
            case 1:
                if (!chatShown)
                {
                    chatActive = true;
                    repaintRegion(40);
                }
                break;
                
            case 2:
                chatShown = false;
                break;
        }

    }

    public Room lookupRoom(byte[] aBoardID)
    {
            // The board id is passed unchanged to the room controller's lookup.
            return roomController.find(aBoardID);
    }
}
