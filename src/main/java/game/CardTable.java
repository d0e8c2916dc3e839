/*
 * Client-side table for a three-seat card game: enterRoom opens a Connection and parses the join
 * reply into players, then the connection calls onPacket, which routes each typed Packet to a
 * handler that updates hands, played cards, bids and scores and tells the GameCanvas host what to
 * redraw. Outgoing actions are fixed-layout packets with the type at offset 0 and a length at
 * offset 4. Seat 1 is always the local player; seatOf maps a server id to a seat through
 * players[].serverId. The phase field gates the actions accepted, and nextHint with its helpers
 * locks cards in sortedCards to build plays that beat lastPlayed.
 */
package game;

import pub.Connection;
import pub.ConnectionListener;
import pub.EnterRequest;
import pub.Packet;
import pub.Util;

public class CardTable implements ConnectionListener {
    /**
     * Canvas that owns the widgets; every handler reports redraws, timers, button visibility and
     * phase changes through it rather than drawing anything itself.
     */
    private GameCanvas host;
    /**
     * Replaced on every enterRoom and set to null by disconnect or finishExit; the send methods
     * use it directly, so they expect a room to be entered first.
     */
    private Connection connection = null;
    /**
     * Three seats in this client's view: seat 1 is always the local player, whose serverId becomes
     * selfId and whose hand is the only one filled from packets.
     */
    protected UserInfo[] players;
    /**
     * Display text of the form base x multiple, rebuilt whenever baseScore or multiple changes;
     * baseScore 3 with multiple 2 gives "3x2".
     */
    protected String scoreText = "";
    private int playerCount;
    /**
     * Sort rule passed to Card.sortCards for the local hand only; the constructor overwrites this
     * initial value from Util.settings.altSortOrder.
     */
    protected int sortMode = 1;
    protected int roomNo;
    /**
     * This and the five fields after it take tokens 1 to 6 of the join reply's extra text; a field
     * keeps its previous value when its token is missing.
     */
    private int tripleBonus;
    private int quadBonus;
    private int planeBonus;
    private int sequenceBonus;
    private int pairBonus;
    private int bombBonus;
    /**
     * Local hand slots; resetRound leaves only the first 17 shown, and onBottomCards writes
     * the three extra cards into slots 17 to 19.
     */
    protected Card[] handCards;
    /**
     * The three cards revealed by onBottomCards; resetRound sets each back to id 54.
     */
    protected Card[] tableCards;
    /**
     * Cards last put down by each seat, 20 slots per row; onPlay shows the slots it fills
     * and hides every slot after them.
     */
    protected Card[][] playedCards;
    /**
     * Values written here are 0 (resetState) and 1, 5, 7, 8 (setPhase); sendBid needs 5, while
     * playSelected, passTurn and nextHint need 7, and onTimeout acts in 1, 5 and 7.
     */
    protected int phase;
    private int selfId;
    /**
     * Set when the entry mode is above 3 or a replay was requested; it decides whether the
     * trailing block of the join reply is parsed.
     */
    protected boolean resumed;
    protected boolean replaying;
    /**
     * Picks the button group onResume reveals after a replay: 1 the first button, 2 the bid
     * buttons, 3 the play buttons, anything else none.
     */
    private int stage = 1;
    /**
     * Holds the raw server id from the bottom-card packet, not a seat index; landlordSeat holds the
     * seat it maps to.
     */
    protected int landlordId;
    /**
     * Seat index whose turn it is; onPlay stores a negative raw value unchanged when the packet
     * names no next player, which matches no seat.
     */
    protected int currentSeat;
    /**
     * Holds the number of cards per seat taken from the last deal packet, for example 17, and is
     * copied into every player's cardCount.
     */
    private int dealtCount;
    /**
     * This and dealCount are read only from the trailing block of a resumed join reply.
     */
    private int dealSeed;
    private int dealCount;
    /**
     * Per-seat values from the resumed join reply, read at offset 12 plus four times that player's
     * server id.
     */
    private int[] seatBonusValues;
    protected int baseScore;
    protected int multiple;
    protected int landlordSeat;
    protected int lastBid;
    /**
     * 1 when the local player may lead any valid hand, 0 when a play must beat lastPlayed; a deal
     * or bottom-card packet sets 1, any non-empty play sets 0, and passes returning to lastLeader
     * restore 1.
     */
    protected int leading;
    /**
     * Counts sendQuitRequest calls; resetRound puts it back to zero.
     */
    protected int requestCount;
    /**
     * While true the next nextHint call rebuilds its candidate list; every play, pass or incoming
     * play packet sets it again so stale hints are never cycled.
     */
    private boolean hintsStale;
    /**
     * Points at the playedCards row of the latest non-empty play rather than a copy, so later
     * writes to that row change what new plays are compared against.
     */
    private Card[] lastPlayed;
    private int lastPlayedCount;
    /**
     * Seat that last put down cards; onPlay compares it with the next seat to detect that everyone
     * else has passed.
     */
    private int lastLeader;
    /**
     * Copied from the resume bit of the entry mode, which a watcher's entry sets; while true,
     * sendShowCards and onTimeout return at once, setPhase skips all host updates and dealt
     * cards are disabled.
     */
    protected boolean watching;
    /**
     * One slot shared by three flows: a quit answer waiting for answerQuitRequest, a quit
     * confirmation waiting for sendPending, and a copied notice read by finishExit; a newer one
     * replaces any unsent one.
     */
    private Packet pendingPacket;
    /**
     * isReady reports it as a boolean; a deal clears it, a score packet or resetState sets 1, and
     * onReadyState copies the server's value.
     */
    private int readyFlag;
    /**
     * Snapshot of the present hand cards made by collectSorted; the hint helpers reorder it by
     * rank and lock or unlock its cards, and sortedCount is its length.
     */
    private Card[] sortedCards;
    /**
     * Scratch array that collectSelected fills with the chosen hand cards so they can be
     * classified and compared.
     */
    private Card[] selectedCards;
    private int sortedCount;
    private int pendingCount;
    /**
     * Up to 17 hint plays built by addCandidate; pendingCount says how many are filled and
     * pendingIndex which one nextHint showed last.
     */
    private CardList[] pendingCandidates;
    private int pendingIndex;
    /**
     * Time of room entry or of the last keepalive; tick sends another once more than 59000 ms have
     * passed.
     */
    private long lastActive;
    /**
     * True from a resumed entry until onResume; while set, bid and play handlers leave the waiting
     * image shown.
     */
    protected boolean resumeFlag;
    
    public CardTable(GameCanvas canvas) {
        this.host = canvas;
        this.players = new UserInfo[3];
        for (int i = 0; i < this.players.length; ++i) {
            this.players[i] = new UserInfo();
        }
        this.seatBonusValues = new int[3];
        this.multiple = 1;
        this.lastLeader = 1;
        this.currentSeat = 1;
        // A set altSortOrder gives rule 1, otherwise rule 0, which sortHand then passes to
        // Card.sortCards.
        this.sortMode = Util.settings.altSortOrder ? 1 : 0;
        this.landlordId = -1;
        this.landlordSeat = -1;
        this.lastBid = -1;
        this.readyFlag = 1;
        // Twenty slots each, the same cap onPlay and onShowCards enforce on a card count.
        this.sortedCards = new Card[20];
        this.selectedCards = new Card[20];
        this.hintsStale = true;
        // Seventeen lists, matching the limit addCandidate checks before filling the next one.
        this.pendingCandidates = new CardList[17];
        for (int i = 0; i < 17; ++i) {
            this.pendingCandidates[i] = new CardList();
        }
    }
    
    /*
 * 进入房间，向服务器发送加入请求
 * 成功进入房间返回房间内玩家数，失败返回0
 */
    public synchronized int enterRoom(EnterRequest packet) {
        // Restarts the keepalive clock so tick does not fire straight after joining.
        this.lastActive = System.currentTimeMillis();
        // Any earlier connection is closed first so only one connection ever reports to this
        // listener.
        if (this.connection != null) {
            this.connection.close();
        }
        this.connection = new Connection();
        this.connection.setListener(this);
        this.connection.setRunning(true);
        // connect returns the server's reply packet or null; null ends the entry with a result of
        // 0.
        Packet response = this.connection.connect(packet);
        if (response == null) {
            return 0;
        }
        // A mode above 3 carries a resume bit: mode 5 becomes resumed with mode 1, while mode 2
        // stays mode 2 with resumed false.
        int mode = packet.mode;
        if (mode > 3) {
            this.resumed = true;
            mode -= 4;
        }
        else {
            this.resumed = false;
        }
        // Reply layout: int at 4 is the size of the fixed part, short at 12 the player count,
        // short at 14 the room number, then 48-byte player records from offset 16.
        this.roomNo = response.readShort(14);
        this.playerCount = response.readShort(12);
        // Only 0 to 3 players fit the players array; any other count rejects the reply.
        if (this.playerCount < 0 || this.playerCount > this.players.length) {
            return 0;
        }
        int headerSize = response.readInt(4);
        final int responseLen = response.getBytes().length;
        // Rotates server positions into local seats as (position + 1 + playerCount - mode) %
        // playerCount; with 3 players and mode 2 the offset is 2, so position 2 lands on seat 1
        // and position 0 on seat 2.
        int seatOffset = 1 + this.playerCount - mode;
        // Records which seats were filled so the check after the loop can reject a reply where two
        // records map to the same seat and leave another empty.
        boolean[] entered = new boolean[4];
        for (int i = 0; i < this.playerCount; ++i) {
            entered[i] = false;
        }
        for (int i = 0; i < this.playerCount; ++i) {
            // Each record holds the position int at 0, 20 key bytes at 4 decoded into name, 20
            // bytes at 24 decoded into email, and an avatar int at 44.
            int base = 16 + i * 48;
            int seat = (response.readInt(base + 0) + seatOffset) % this.playerCount;
            // A negative position can make the rotated seat negative, which is rejected before it
            // is used as an index.
            if (seat < 0) {
                return 0;
            }
            // The position value, cut to a short, becomes serverId, the id seatOf later matches
            // against server ids.
            this.players[seat].serverId = (short)response.readInt(base + 0);
            response.readBytes(base + 4, this.players[seat].nameBytes, 20);
            this.players[seat].name = Util.bytesToString(this.players[seat].nameBytes);
            response.readBytes(base + 4 + 20, this.players[seat].emailBytes, 20);
            this.players[seat].email = Util.bytesToString(this.players[seat].emailBytes);
            // totalScore starts at zero here and is only set from the trailing block on resume;
            // onScore later adds each round's gain to it.
            this.players[seat].totalScore = 0;
            this.players[seat].refreshTotalScoreText();
            entered[seat] = true;
            this.players[seat].avatar = response.readInt(base + 4 + 20 + 20);
            // Links the seat to an account kept by the room controller, looked up by the key
            // bytes; onScore updates its totals when it is not null.
            this.players[seat].roomInfo = this.host.roomController.findUser(this.players[seat].nameBytes);
        }
        for (int i = 0; i < this.playerCount; ++i) {
            if (false == entered[i]) {
                return 0;
            }
        }
        // After the records come an int length and that many bytes of space or zero separated
        // integers; the bound check keeps the read inside the reply.
        int extraLen = response.readInt(16 + this.playerCount * 48);
        if (extraLen < 0 || extraLen > responseLen - (16 + this.playerCount * 48 + 4)) {
            return 0;
        }
        if (extraLen != 0) {
            byte[] extraData = new byte[extraLen];
            response.readBytes(16 + this.playerCount * 48 + 4, extraData, extraLen);
            int v = this.parseToken(extraData, extraLen, 1);
            if (v != -1) {
                this.tripleBonus = v;
            }
            v = this.parseToken(extraData, extraLen, 2);
            if (v != -1) {
                this.quadBonus = v;
            }
            v = this.parseToken(extraData, extraLen, 3);
            if (v != -1) {
                this.planeBonus = v;
            }
            v = this.parseToken(extraData, extraLen, 4);
            if (v != -1) {
                this.sequenceBonus = v;
            }
            v = this.parseToken(extraData, extraLen, 5);
            if (v != -1) {
                this.pairBonus = v;
            }
            v = this.parseToken(extraData, extraLen, 6);
            if (v != -1) {
                this.bombBonus = v;
            }
        }
        // watching follows the resume bit alone, so a replay request marks the entry resumed and
        // replaying without setting watching.
        this.watching = this.resumed;
        if (packet.replay > 0) {
            this.resumed = true;
            this.replaying = true;
        }
        // A trailing block exists only when the fixed-part size reaches past the extra text; it
        // starts with its own int length, checked against the bytes left.
        if (headerSize > 16 + this.playerCount * 48 + 4 + extraLen) {
            int remLen = response.readInt(16 + this.playerCount * 48 + 4 + extraLen);
            if (remLen < 0 || remLen > responseLen - (16 + this.playerCount * 48 + 4 + extraLen + 4)) {
                return 0;
            }
            if (remLen != 0) {
                byte[] remData = new byte[remLen];
                response.readBytes(16 + this.playerCount * 48 + 4 + extraLen + 4, remData, remLen);
                // The trailing bytes are copied into their own Packet so the offsets below count
                // from zero.
                Packet remPacket = new Packet(remLen);
                remPacket.writeBytes(0, remData, remLen);
                if (this.resumed) {
                    // The trailing block must hold at least 44 bytes before any per-player value
                    // is read.
                    if (remLen < 44) {
                        return 0;
                    }
                    this.dealSeed = remPacket.readInt(0);
                    this.dealCount = remPacket.readInt(4);
                    for (int i = 0; i < this.playerCount; ++i) {
                        short flag = this.players[i].serverId;
                        // Per-player values sit at 12 and 28 plus four times the server id; for id
                        // 2 they are read at 20 and 36, so the block needs at least 40 bytes, and
                        // a negative id is rejected.
                        if (flag < 0 || 28 + flag * 4 + 4 > remLen) {
                            return 0;
                        }
                        this.seatBonusValues[i] = remPacket.readInt(12 + flag * 4);
                        this.players[i].totalScore = remPacket.readInt(28 + flag * 4);
                        this.players[i].refreshTotalScoreText();
                    }
                }
            }
        }
        // resumeFlag stays set until onResume, and the waiting image is shown while it is.
        this.resumeFlag = this.resumed;
        if (this.resumeFlag) {
            this.host.showWaiting(true);
        }
        // A non-zero result is the number of seated players and means the entry succeeded.
        return this.playerCount;
    }
    
    // 取出以空格或0分隔的第index个整数，没有则返回-1
    private int parseToken(byte[] data, int len, int index) {
        // Walks the bytes, treating space and zero as separators; each separator closes one token,
        // and the walk stops once index tokens are closed.
        int start = 0;
        int end = 0;
        int count = 0;
        int i;
        for (i = 0; i < len; ++i) {
            if (data[i] == 32 || data[i] == 0) {
                // The next token starts one byte past the previous separator, except the first,
                // which starts at offset 0.
                start = end;
                if (count != 0) {
                    ++start;
                }
                end = i;
                ++count;
            }
            // Tracing "10 20 30" with index 2: separators at 2 and 5 give start 3 and end 5, so
            // "20" is parsed.
            if (count == index) {
                break;
            }
        }
        // A token is counted only when a separator follows it, so the last value in the text needs
        // a trailing space or zero byte to be found; with "10 20 30" index 3 returns -1.
        if (i >= len) {
            end = len;
        }
        if (index > count) {
            return -1;
        }
        // Non-numeric text between separators makes Integer.parseInt throw NumberFormatException,
        // which reaches enterRoom's caller.
        return Integer.parseInt(new String(data, start, end - start));
    }
    
//进入房间成功
    public void onRoomEntered() {
        // Must follow a successful enterRoom: selfId is copied from players[1].serverId, which
        // enterRoom filled.
        this.currentSeat = 1;
        this.lastLeader = 1;
        for (int i = 0; i < this.players.length; ++i) {
            this.players[i].cardCountText = "0";
        }
        this.selfId = this.players[1].serverId;
        this.setPhase(1);
        // Sends 1 when the showCards setting is on, otherwise 0.
        this.sendShowCards(Util.settings.showCards ? 1 : 0);
    }

    /**
     * Sends the local player's card-showing choice; the server's packet of the same type 532
     * reaches onShowCards.
     */
    public void sendShowCards(final int r) {
        if (this.watching) {
            return;
        }
        // players[1].showCards remembers the last value sent, so repeating the same choice sends
        // nothing.
        if (this.players[1].showCards == r) {
            return;
        }
        this.players[1].showCards = r;
        // Layout: type 532 at 0, length 12 at 4, selfId as a short at 8, the choice at 12, 20
        // bytes in all.
        final Packet buf = new Packet(20);
        buf.writeInt(0, 532);
        buf.writeInt(4, 12);
        buf.writeShort(8, this.selfId);
        buf.writeInt(12, r);
        this.connection.send(buf.getBytes(), 0, 20);
    }
//数据包分类处理
    public boolean onPacket(final int packetType, final Packet packet) {
        // Handlers that return nothing leave the result false, and so does any type not listed
        // here.
        boolean ret = false;
        switch (packetType) {
            case 524: {
                ret = this.onDeal(packet);
                break;
            }
            case 526: {
                this.onQuitRequest(packet);
                break;
            }
            case 527: {
                this.onQuitReply(packet);
                break;
            }
            case 532: {
                ret = this.onShowCards(packet);
                break;
            }
            case 533: {
                ret = this.onScore(packet);
                break;
            }
            case 535: {
                this.onReadyState(packet);
                break;
            }
            case 549: {
                ret = this.onServerNotice(packet);
                break;
            }
            case 73744: {
                ret = this.onPlay(packet);
                break;
            }
            case -2147483126: {
                ret = this.onStartReply(packet);
                break;
            }
            case 73736: {
                ret = this.onBid(packet);
                break;
            }
            case 553: {
                ret = this.onPlayerOnline(packet, false);
                break;
            }
            case 554: {
                ret = this.onPlayerOnline(packet, true);
                break;
            }
            case -2147483093: {
                ret = this.onPlayerStates(packet);
                break;
            }
            case 73737: {
                ret = this.onBottomCards(packet);
                break;
            }
            case -2147409918: {
                ret = this.onResume(packet);
                break;
            }
            default: {
                break;
            }
        }
        return ret;
    }
    
    /**
     * Every connection error becomes a dialog with id 1 and option 1 showing the given text.
     */
    public void onError(final int n, final String s) {
        Util.showDialog(s, this.host, 1, 1);
    }
    
    /**
     * The message depends on watching: while it is set only the end of the game is reported,
     * otherwise the user is told the game can be resumed after reconnecting.
     */
    public void onDisconnected() {
        String msg;
        if (this.watching) {
            msg = "与游戏服务器连接中断,游戏结束!";
        }
        else {
            msg = "与游戏服务器连接中断,如果游戏没有自动重新启动,请退出游戏立即重新进入,游戏可支持断线续玩!";
        }
        this.onError(0, msg);
    }
    
    /**
     * Called with the current time in milliseconds; a keepalive goes out once more than 59000 ms
     * have passed since lastActive, and the host's tick runs on every call.
     */
    public void tick(final long n) {
        if (n - this.lastActive > 59000L) {
            if (this.connection != null) {
                this.connection.sendKeepAlive();
            }
            this.lastActive = n;
        }
        this.host.onTick(n);
    }
    
    /**
     * Performs the default action when the countdown expires: start in phase 1, a zero bid in
     * phase 5 and a pass in phase 7, the last two only on the local player's turn.
     */
    public void onTimeout() {
        if (this.watching) {
            return;
        }
        if (this.phase == 1) {
            this.sendStart();
            this.host.focusHandBoard();
        }
        else if (this.phase == 5) {
            if (this.currentSeat == 1) {
                this.sendBid(0);
                this.host.selectButton(0);
            }
        }
        else if (this.phase == 7 && this.currentSeat == 1) {
            this.passTurn();
            this.host.selectButton(0);
        }
    }
    
    /**
     * Resets the table and player slots before closing; the flag sends a logout first, and
     * afterwards the send methods need a new enterRoom because connection is null.
     */
    public void disconnect(final boolean b) {
        this.resetState();
        for (int i = 0; i < this.players.length; ++i) {
            this.players[i].state = 0;
        }
        if (this.connection != null) {
            if (b) {
                this.connection.sendLogout();
            }
            this.connection.setRunning(false);
            this.connection.close();
            this.connection = null;
        }
    }
    
    /**
     * The phase is stored even while watching is set, but then no timer, button or host
     * notification follows.
     */
    private void setPhase(final int phase) {
        this.phase = phase;
        if (this.watching) {
            return;
        }
        // Busy is cleared first, so only phases 1 and 3 end busy here; callers that want a
        // countdown in phases 5 and 7 call setBusy(true) afterwards.
        this.setBusy(false);
        switch (phase) {
            case 1: {
                this.host.setCountdownSlot(1);
                this.setBusy(true);
                break;
            }
            case 3: {
                this.setBusy(true);
                break;
            }
            case 5: {
                // Entering phase 5 on the local player's turn sets stage 2 so a later onResume
                // reveals the bid buttons.
                if (this.currentSeat == 1) {
                    this.stage = 2;
                    break;
                }
                break;
            }
            case 8: {
                // Phase 8 falls straight back to phase 1; the host is told 1 by the inner call and
                // 8 by this one, while the stored phase ends as 1.
                this.setPhase(1);
                break;
            }
            default: {
                break;
            }
        }
        this.host.onStateChanged(phase);
    }
    
    /**
     * Busy restarts the host's timer, not busy holds it, and both cases redraw region 30.
     */
    private void setBusy(final boolean busy) {
        if (busy) {
            this.host.resetTimer();
            this.host.countdownVisible = true;
        }
        else {
            this.host.holdTimer();
            this.host.countdownVisible = false;
        }
        this.host.repaintRegion(30);
    }
    
    /**
     * The 64-byte start packet carries selfId at 12 and the show-cards choice at 60; type and
     * length are written last, which does not change the bytes sent.
     */
    public boolean sendStart() {
        this.setBusy(false);
        final Packet buf = new Packet(64);
        buf.writeInt(12, this.selfId);
        buf.writeInt(60, this.players[1].showCards);
        buf.writeInt(0, -2147483126);
        buf.writeInt(4, 56);
        return this.connection.send(buf.getBytes(), 0, 64);
    }
    
    /**
     * Marks the starting player's state as 2 and redraws that seat's region (10, 11 or 12); for the
     * local player it also clears the table for a new round.
     */
    public synchronized boolean onStartReply(final Packet buf) {
        final int flags = buf.readInt(12);
        final int seat = this.seatOf(flags);
        this.players[seat].state = 2;
        int slot;
        if (1 == seat) {
            slot = 12;
        }
        else if (0 == seat) {
            slot = 11;
        }
        else {
            slot = 10;
        }
        this.host.repaintRegion(slot);
        if (1 == seat) {
            // stage 0 means a later onResume reveals no button group.
            this.stage = 0;
            this.resetRound();
        }
        return true;
    }
    
    /**
     * Returns to phase 0 by writing the field directly, so the host's onStateChanged is not called
     * here.
     */
    public void resetState() {
        this.phase = 0;
        this.readyFlag = 1;
        this.replaying = false;
        this.stage = 1;
        this.resumeFlag = false;
        this.setBusy(false);
        this.host.showPlayButtons(false);
        this.resetRound();
    }
    
    /**
     * Clears round values and blanks all table, played and hand slots to id 54; players' cardCount
     * goes back to 17 and playedCount to 0.
     */
    public void resetRound() {
        this.landlordSeat = -1;
        this.landlordId = -1;
        this.baseScore = 0;
        this.multiple = 1;
        this.lastBid = -1;
        this.leading = 0;
        this.requestCount = 0;
        for (int i = 0; i < this.tableCards.length; ++i) {
            this.tableCards[i].setId(54);
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 20; ++j) {
                this.playedCards[i][j].setVisible(false);
                this.playedCards[i][j].setId(54);
            }
        }
        for (int i = 0; i < 20; ++i) {
            this.handCards[i].setId(54);
            this.handCards[i].setSelected(false);
            // Only the first 17 hand slots stay shown, since slots 17 to 19 are for the
            // bottom cards.
            this.handCards[i].setVisible(i < 17);
        }
        for (int i = 0; i < this.players.length; ++i) {
            this.players[i].cardCount = 17;
            this.players[i].playedCount = 0;
        }
        this.host.layoutHand();
        this.host.repaintRegion(0);
    }
//发牌
    private boolean onDeal(final Packet buf) {
        // The length field plus the 8-byte header gives the packet size, and what lies past the
        // 56-byte fixed part is one byte per dealt card: a length of 65 gives 65 + 8 - 56 = 17
        // cards.
        final int dealt = buf.readInt(4) + 8 - 56;
        if (dealt < 0 || dealt > this.handCards.length) {
            return false;
        }
        this.readyFlag = 0;
        // The usual buttons are refreshed and the waiting image hidden only outside a resumed
        // session.
        if (!this.resumeFlag) {
            this.host.refreshButtons();
            this.host.showWaiting(false);
        }
        this.stage = 0;
        this.dealtCount = dealt;
        // Here the loop index is passed to seatOf as a server id; totalScore comes from 24 + 4i and
        // the show-cards choice from 8 + 4i.
        for (int i = 0; i < this.playerCount; ++i) {
            final int seat = this.seatOf(i);
            this.players[seat].totalScore = buf.readInt(24 + i * 4);
            this.players[seat].showCards = buf.readInt(8 + i * 4);
            this.players[seat].cardCount = 17;
            this.players[seat].playedCount = 0;
            this.players[seat].refreshTotalScoreText();
            this.players[seat].refreshCardCountText();
            this.players[seat].state = 1;
        }
        int dataOffset = 56;
        for (int i = 0; i < this.playerCount; ++i) {
            this.players[i].score = 0;
            this.players[i].playedCount = 0;
            // Each seat's cardCount becomes the dealt count, but card bytes from offset 56 are read
            // only for seat 1.
            this.players[i].cardCount = this.dealtCount;
            this.players[i].refreshCardCountText();
            if (1 == i) {
                for (int j = 0; j < this.dealtCount; ++j) {
                    final byte cardId = buf.readByte(dataOffset++);
                    final Card card = this.handCards[j];
                    card.setId(cardId);
                    card.setVisible(true);
                    card.setSelected(false);
                    // Cards stay disabled while watching is set.
                    card.setEnabled(!this.watching);
                }
            }
        }
        this.host.handBoard.syncCards();
        // After the new cards arrive the hand is sorted, laid out and copied into sortedCards,
        // since the hint code reads only that snapshot.
        this.sortHand();
        this.host.layoutHand();
        this.collectSorted();
        this.baseScore = 0;
        // leading 1 lets the first play after bidding be any valid hand.
        this.leading = 1;
        // The int at 48 is the server id of the first player to bid.
        this.currentSeat = this.seatOf(buf.readInt(48));
        this.host.repaintRegion(10);
        this.host.repaintRegion(11);
        this.host.repaintRegion(12);
        this.host.repaintRegion(20);
        this.host.repaintRegion(21);
        this.host.repaintRegion(22);
        this.setPhase(5);
        this.host.setCountdownSlot(this.currentSeat);
        this.setBusy(true);
        return true;
    }
    
    /**
     * Only valid on the local player's turn in phase 5; the 24-byte packet has type 73736, -1 at 8
     * and 16, and the bid value at 12.
     */
    public boolean sendBid(final int n) {
        if (1 != this.currentSeat || 5 != this.phase) {
            return false;
        }
        final Packet buf = new Packet(24);
        buf.writeInt(0, 73736);
        buf.writeInt(4, 16);
        buf.writeInt(16, -1);
        buf.writeInt(8, -1);
        buf.writeInt(12, n);
        final boolean sendFlag = this.connection.send(buf.getBytes(), 0, 24);
        if (sendFlag) {
            this.host.showWaiting(true);
        }
        return sendFlag;
    }
    
    /**
     * The int at 8 names the next bidder; a negative value means bidding is over and the int at 16
     * names the player who plays first.
     */
    private boolean onBid(final Packet packet) {
        this.host.resetIdleTimer();
        this.setBusy(false);
        // The base score is taken from every bid packet, so scoreText shows the last value seen
        // when play starts.
        this.baseScore = packet.readInt(12);
        // The bid just made, from offset 20.
        this.lastBid = packet.readInt(20);
        final int n = packet.readInt(16);
        final int n2 = packet.readInt(8);
        this.stage = 0;
        if (n2 >= 0) {
            this.currentSeat = this.seatOf(n2);
            switch (this.currentSeat) {
                case 0: {
                    this.host.repaintRegion(2);
                    break;
                }
                case 1: {
                    // stage 2 lets onResume reveal the bid buttons if this turn arrives during a
                    // replay.
                    this.stage = 2;
                    this.host.repaintRegion(4);
                    break;
                }
                case 2: {
                    this.host.repaintRegion(2);
                    break;
                }
                default: {
                    break;
                }
            }
            this.setPhase(5);
            this.host.setCountdownSlot(this.currentSeat);
            this.setBusy(true);
        }
        else {
            this.setBusy(false);
            this.currentSeat = this.seatOf(n);
            if (1 == this.currentSeat && !this.watching && !this.resumeFlag) {
                this.host.showWaiting(false);
            }
            this.setPhase(7);
            // With baseScore 3 and multiple 1 the text becomes "3x1".
            this.scoreText = new StringBuffer().append(this.baseScore).append("x").append(this.multiple).toString();
            this.host.repaintRegion(23);
            this.host.setCountdownSlot(this.currentSeat);
            this.setBusy(true);
            this.host.repaintRegion(2);
            this.host.repaintRegion(4);
        }
        return true;
    }
    
    /**
     * Accepts only a packet that declares exactly three cards; their ids are ints from offset 16
     * and the owner's server id is at 12.
     */
    private synchronized boolean onBottomCards(final Packet packet) {
        final int totalCards = packet.readInt(8);
        if (totalCards != 3) {
            return false;
        }
        this.landlordId = packet.readInt(12);
        this.landlordSeat = this.seatOf(this.landlordId);
        int i = 16;
        for (int j = 0; j < totalCards; ++j) {
            final int face = packet.readInt(i);
            this.tableCards[j].setId(face);
            i += 4;
        }
        int flagIdx = 16;
        final int seat = this.seatOf(this.landlordId);
        // The owner's card count goes up by three and its text is refreshed.
        this.players[seat].cardCount += totalCards;
        this.players[seat].refreshCardCountText();
        // When the local player owns them, the same three ids from offset 16 also fill hand slots
        // 17 to 19.
        if (this.selfId == this.landlordId) {
            for (int k = 0; k < totalCards; ++k) {
                final Card card = this.handCards[17 + k];
                final int cardId = packet.readInt(flagIdx);
                // While watching is set and seat 1's show-cards choice is 0, the slots get id 54
                // instead of the real ids.
                if (this.players[seat].showCards == 0 && this.watching) {
                    card.setId(54);
                }
                else {
                    card.setId(cardId);
                }
                card.setSelected(false);
                card.setEnabled(!this.watching);
                card.setVisible(true);
                flagIdx += 4;
            }
            // The hand is resorted and sortedCards rebuilt so hints and the card count include the
            // new cards.
            this.sortHand();
            this.host.layoutHand();
            this.collectSorted();
            // The owner leads, so leading 1 lets the first play be any valid hand.
            this.leading = 1;
            if (!this.watching) {
                this.host.updatePlayButton();
            }
        }
        this.host.repaintRegion(1);
        int slot;
        if (1 == seat) {
            slot = 12;
        }
        else if (0 == seat) {
            slot = 11;
        }
        else {
            slot = 10;
        }
        this.host.repaintRegion(slot);
        return true;
    }
    
    /**
     * Checks in order: local turn in phase 7, at least one card chosen, a recognised hand type,
     * and, when a play must be beaten, a positive compareHands result; each failure shows an error
     * and sends nothing.
     */
    public boolean playSelected() {
        if (1 != this.currentSeat || 7 != this.phase) {
            return false;
        }
        this.hintsStale = true;
        // collectSelected fills selectedCards with the chosen cards, sorted by rank, and returns
        // how many there are.
        final int count = this.collectSelected();
        if (0 == count) {
            Util.showError("出牌错误", "出牌时没有选择牌");
            return false;
        }
        if (0 == this.classifyHand(this.selectedCards, count)) {
            Util.showError("出牌错误", "出牌错误,请阅读出牌规则!");
            return false;
        }
        // compareHands classifies both hands again, so the chosen cards must form the same type
        // and size as lastPlayed, or a type that outranks it.
        if (0 == this.leading && this.compareHands(this.selectedCards, count, this.lastPlayed, this.lastPlayedCount) <= 0) {
            Util.showError("出牌错误", "出牌错误,您必须出比上家更大的牌!");
            return false;
        }
        this.setBusy(false);
        // Counts chosen present cards again to size the packet: two cards give 24 + 8 = 32 bytes
        // with a length field of 24.
        int selectedTotal = 0;
        for (int i = 0; i < this.handCards.length; ++i) {
            if (this.handCards[i].isSelected() && this.handCards[i].isVisible()) {
                ++selectedTotal;
            }
        }
        // Layout: type 73744 at 0, length at 4, selfId at 8, -1 at 12, card count at 16, 0 at 20,
        // then one int id per card from 24.
        final Packet buf = new Packet(24 + selectedTotal * 4);
        buf.writeInt(8, this.selfId);
        buf.writeInt(12, -1);
        buf.writeInt(16, selectedTotal);
        buf.writeInt(20, 0);
        buf.writeInt(0, 73744);
        buf.writeInt(4, 16 + selectedTotal * 4);
        int idx = 0;
        // Ids are written from the last hand slot down, the same order collectSelected uses.
        for (int j = this.handCards.length - 1; j >= 0; --j) {
            if (this.handCards[j].isVisible() && this.handCards[j].isSelected()) {
                buf.writeInt(24 + idx * 4, this.handCards[j].getId());
                ++idx;
            }
        }
        final boolean sendFlag = this.connection.send(buf.getBytes(), 0, 24 + selectedTotal * 4);
        if (sendFlag) {
            this.host.showWaiting(true);
        }
        return sendFlag;
    }
//处理出牌数据包
    public synchronized boolean onPlay(final Packet packet) {
        // Packet layout: server id of the player at 8, next player at 12, card count at 16,
        // multiple at 20, card ids as ints from 24; a count of zero is a pass.
        int x = 0;
        int y = 0;
        int processed = 0;
        this.setBusy(false);
        this.stage = 0;
        this.hintsStale = true;
        final int seat = this.seatOf(packet.readInt(8));
        final int cardCount = packet.readInt(16);
        // More than 20 cards cannot fit a playedCards row, so such a packet is rejected.
        if (cardCount > 20) {
            return false;
        }
        if (cardCount > 0) {
            this.host.resetIdleTimer();
        }
        if (0 == cardCount && 1 == seat && !this.watching) {
            this.host.selectButton(0);
        }
        if (1 == seat && !this.watching && !this.resumeFlag) {
            this.host.showWaiting(false);
        }
        final int nextSeat = packet.readInt(12);
        final int mult = packet.readInt(20);
        // Only a changed multiple rebuilds scoreText and redraws its region.
        if (this.multiple != mult) {
            this.multiple = mult;
            this.scoreText = new StringBuffer().append(this.baseScore).append("x").append(this.multiple).toString();
            this.host.repaintRegion(23);
        }
        if (cardCount > 0) {
            // Subtracts the played cards from the seat's card count and records the size of its
            // latest play in playedCount.
            this.players[seat].cardCount -= cardCount;
            this.players[seat].playedCount = cardCount;
            this.players[seat].refreshCardCountText();
            if (1 == seat) {
                // With real ids in the hand, each played id is looked up; the card is
                // hidden and swapped with the last present slot, and the loop stops at the
                // first id not found.
                if (!this.watching || this.players[seat].showCards > 0) {
                    for (int i = 0; i < cardCount; ++i) {
                        final int cardId = packet.readInt(24 + i * 4);
                        final int handIdx = this.indexOfCard(cardId);
                        if (-1 == handIdx) {
                            break;
                        }
                        int trimIdx;
                        // Finds the last present hand slot; the empty loop body is intended.
                        for (trimIdx = this.handCards.length - 1; trimIdx >= 0 && !this.handCards[trimIdx].isVisible(); --trimIdx) {}
                        this.handCards[handIdx].setVisible(false);
                        this.handCards[handIdx].setSelected(false);
                        if (trimIdx >= 0 && trimIdx > handIdx) {
                            final Card tmp = this.handCards[handIdx];
                            this.handCards[handIdx] = this.handCards[trimIdx];
                            this.handCards[trimIdx] = tmp;
                        }
                        this.host.menuDispatcher.refresh();
                    }
                }
                else if (this.watching && this.players[seat].showCards == 0) {
                    int idx = this.handCards.length - 1;
                    int count = 0;
                    while (idx >= 0) {
                        if (this.handCards[idx].isVisible()) {
                            this.handCards[idx].setVisible(false);
                            ++count;
                        }
                        if (count == cardCount) {
                            break;
                        }
                        --idx;
                    }
                }
                // Resorts and lays out the hand and rebuilds sortedCards so hints ignore the cards
                // just played.
                this.sortHand();
                this.host.layoutHand();
                this.host.focusHandBoard();
                this.collectSorted();
            }
        }
        final Card[] cardsA = this.playedCards[seat];
        // The row of the seat after this one, wrapping 2 back to 0; hidePlayed later hides its
        // cards.
        final Card[] cardsB = this.playedCards[(seat + 1 >= 3) ? 0 : (seat + 1)];
        switch (seat) {
            case 0: {
                x = 2;
                y = 3;
                processed = 21;
                break;
            }
            case 1: {
                x = 3;
                y = 2;
                processed = 22;
                break;
            }
            case 2: {
                x = 2;
                y = 2;
                processed = 20;
                break;
            }
            default: {
                break;
            }
        }
        if (cardCount > 0) {
            this.host.repaintRegion(processed);
        }
        for (int i = 0; i < cardCount; ++i) {
            final int cardId = packet.readInt(24 + i * 4);
            cardsA[i].setId(cardId);
            cardsA[i].setVisible(true);
        }
        // Slots past the played count are hidden so the row shows only this play.
        for (int i = cardCount; i < 20; ++i) {
            cardsA[i].setVisible(false);
        }
        if (cardCount > 0) {
            this.sortByRank(cardsA, cardCount);
            this.host.layoutCardSlots(seat);
            // lastPlayed and lastPlayedCount change only on a non-empty play; a pass leaves the
            // hand that must be beaten in place.
            this.lastPlayedCount = cardCount;
            this.lastPlayed = cardsA;
            this.host.repaintRegion(x);
            // When the play is two cards with code 52 or above, pending repaints are forced and
            // the thread waits 100 ms.
            if (2 == cardCount && this.allJokers(this.lastPlayed, 2)) {
                this.host.serviceRepaints();
                try {
                    Thread.sleep(100L);
                }
                catch (Exception ex) {}
            }
        }
        if (nextSeat < 0) {
            this.currentSeat = nextSeat;
        } else {
            this.currentSeat = this.seatOf(nextSeat);
        }
        // stage 3 lets onResume reveal the play buttons when the local turn arrives during a
        // replay.
        if (1 == this.currentSeat) {
            this.stage = 3;
        }
        // A pass that hands the turn back to lastLeader means everyone else passed, so leading 1
        // frees the next play; any non-empty play makes its seat the leader and sets leading to
        // 0.
        if (0 == cardCount && 0 == this.leading && this.lastLeader == this.currentSeat) {
            this.leading = 1;
        }
        else {
            if (cardCount > 0) {
                this.lastLeader = seat;
            }
            if (this.leading > 0 && cardCount > 0) {
                this.leading = 0;
            }
        }
        this.hidePlayed(cardsB);
        this.host.repaintRegion(y);
        this.setPhase(7);
        // Asks for garbage collection when free memory drops below 102400 bytes.
        if (Runtime.getRuntime().freeMemory() < 102400L) {
            System.gc();
        }
        this.host.setCountdownSlot(this.currentSeat);
        this.setBusy(true);
        return true;
    }
    
    /**
     * Sends a 24-byte play packet with a card count of 0, only on the local turn in phase 7.
     */
    public boolean passTurn() {
        if (1 != this.currentSeat) {
            return false;
        }
        if (7 != this.phase) {
            return false;
        }
        this.setBusy(false);
        this.hintsStale = true;
        final Packet buf = new Packet(24);
        buf.writeInt(8, this.selfId);
        buf.writeInt(12, -1);
        buf.writeInt(16, 0);
        buf.writeInt(20, 0);
        buf.writeInt(0, 73744);
        buf.writeInt(4, 16);
        // The waiting image is shown before the send and hidden again if the send fails.
        this.host.showWaiting(true);
        final boolean sendFlag = this.connection.send(buf.getBytes(), 0, 24);
        if (sendFlag) {
            this.host.showPlayButtons(false);
        }
        else {
            this.host.showWaiting(false);
        }
        // Any chosen cards are cleared so they are not carried into the next turn.
        if (this.hasSelection()) {
            this.selectAll(false);
        }
        return sendFlag;
    }
    
    /**
     * Only present cards count as chosen.
     */
    public boolean hasSelection() {
        for (int i = 0; i < this.handCards.length; ++i) {
            if (this.handCards[i].isVisible()) {
                if (this.handCards[i].isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Sets the flag on every hand slot, present or not, then redraws region 4.
     */
    public void selectAll(final boolean b) {
        for (int i = this.handCards.length - 1; i >= 0; --i) {
            this.handCards[i].setSelected(b);
        }
        this.host.repaintRegion(4);
    }
    
    /**
     * Compares after cutting n to a short, the same form enterRoom stored in serverId; -1 when no
     * seat matches.
     */
    public int seatOf(final int n) {
        for (int i = 0; i < 3; ++i) {
            if (this.players[i].serverId == (short)n) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Reverse of seatOf: seats 0 to 2 give their server id, anything else -1.
     */
    public int idOfSeat(final int n) {
        if (n >= 0 && n < 3) {
            return this.players[n].serverId;
        }
        return -1;
    }
    
    /**
     * Returns the first hand slot holding the id, or -1 when none does.
     */
    private int indexOfCard(final int n) {
        for (int i = 0; i < this.handCards.length; ++i) {
            if (this.handCards[i].getId() == n) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Stops at the first absent card, so only the leading run of present cards is
     * hidden.
     */
    public void hidePlayed(final Card[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i].isVisible()) {
                array[i].setVisible(false);
            }
            else {
                break;
            }
        }
    }
    
    /**
     * Walks the hand from the last slot down and keeps cards that are both chosen and present,
     * then sorts them with rule 0.
     */
    private int collectSelected() {
        int idx = 0;
        for (int i = this.handCards.length - 1; i >= 0; --i) {
            if (this.handCards[i].isSelected()) {
                if (this.handCards[i].isVisible()) {
                    this.selectedCards[idx++] = this.handCards[i];
                }
            }
        }
        if (idx > 0) {
            this.sortByRank(this.selectedCards, idx);
        }
        return idx;
    }
    
    /**
     * Sorts only the first players[1].cardCount slots, the local card count, using sortMode.
     */
    public void sortHand() {
        Card.sortCards(this.handCards, this.players[1].cardCount, this.sortMode);
    }
    
    /**
     * Rule 0 is the ordering every hand-type check relies on.
     */
    public void sortByRank(final Card[] array, final int length) {
        Card.sortCards(array, length, 0);
    }
    
    /**
     * The player count at 8 must be 0 to 3; each seat's score change is read at 32 plus four times
     * its server id.
     */
    public boolean onScore(final Packet buf) {
        final int[] diff = new int[4];
        final int n = buf.readInt(8);
        if (n < 0 || n > this.players.length) {
            return false;
        }
        for (int i = 0; i < n; ++i) {
            diff[i] = buf.readInt(32 + this.idOfSeat(i) * 4);
            // totalScore is the running total shown beside each gain.
            this.players[i].totalScore += diff[i];
            this.players[i].refreshTotalScoreText();
            if (this.players[i].roomInfo != null) {
                this.players[i].roomInfo.totalScore += diff[i];
                // A change above zero counts a win; zero or less counts a loss.
                if (diff[i] > 0) {
                    this.players[i].roomInfo.wins++;
                }
                else {
                    this.players[i].roomInfo.losses++;
                }
            }
        }
        this.readyFlag = 1;
        this.landlordSeat = -1;
        this.landlordId = -1;
        this.setBusy(false);
        // Builds the result text in the order seat 0, seat 2, seat 1 with the labels 上家, 下家 and
        // 本家, a blank line after each but the third.
        if (!this.host.chatShown) {
            String s = "";
            String label = null;
            int j = 0;
            int seat = 0;
            while (j < n) {
                switch (j) {
                    case 0: {
                        seat = 0;
                        label = "上家:";
                        break;
                    }
                    case 1: {
                        seat = 2;
                        label = "下家:";
                        break;
                    }
                    case 2: {
                        seat = 1;
                        label = "本家:";
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final String gained = Integer.toString(diff[seat]);
                final String total = Integer.toString(this.players[seat].totalScore);
                s = new StringBuffer().append(s).append(label).append(this.players[seat].name).append("\n得分:").append(gained)
                        .append("  合计:").append(total).toString();
                if (j != 2) {
                    s = new StringBuffer().append(s).append("\n \n").toString();
                }
                ++j;
            }
            Util.showMessage("游戏得分", s);
        }
        for (int i = 0; i < this.playedCards[1].length; ++i) {
            this.playedCards[1][i].setVisible(false);
        }
        this.host.showPlayButtons(false);
        // Ends in phase 1 while watching is set, otherwise in phase 8, which setPhase turns back
        // into phase 1.
        this.host.showFirstButton(!this.watching);
        this.setPhase(this.watching ? 1 : 8);
        this.currentSeat = 1;
        System.gc();
        return true;
    }
//重新连接游戏
    private synchronized boolean onResume(final Packet packet) {
        // Only a replay shows the button group stage points to, so buttons match the turn state
        // rebuilt while replaying.
        if (this.replaying) {
            this.replaying = false;
            switch (this.stage) {
                case 1: {
                    this.host.showFirstButton(true);
                    break;
                }
                case 2: {
                    this.host.showBidButtons(true);
                    break;
                }
                case 3: {
                    this.host.showPlayButtons(true);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Clearing resumeFlag lets later bid and play handlers hide the waiting image again.
        this.resumeFlag = false;
        this.host.showWaiting(false);
        this.host.selectButton(0);
        this.host.handBoard.setActive(true);
        // The hand, hidden while resuming, shows again.
        this.host.handBoard.setVisible(true);
        this.host.repaintRegion(0);
        return true;
    }
    
    /**
     * Records a seat's show-cards choice from the int at 12; only while watching is set and the
     * seat is local does it also load the hand.
     */
    private boolean onShowCards(final Packet packet) {
        final int seat = this.seatOf(packet.readShort(8));
        final int cardCount = packet.readInt(12);
        this.players[seat].showCards = cardCount;
        if (this.watching && seat == 1) {
            final int setCount = packet.readInt(16);
            // The card count at 16 must be 1 to 20; ids follow as single bytes from offset 20 and
            // slots after them are blanked to 54.
            if (0 == setCount || setCount > 20) {
                return false;
            }
            for (int i = setCount; i < 20; ++i) {
                this.handCards[i].setId(54);
                this.handCards[i].setVisible(false);
            }
            int v = 20;
            for (int i = 0; i < setCount; ++i) {
                final byte cardId = packet.readByte(v++);
                this.handCards[i].setId(cardId);
                this.handCards[i].setVisible(true);
            }
            // The hand is sorted only when the choice is above zero.
            if (cardCount > 0) {
                this.sortHand();
            }
            this.host.layoutHand();
            return true;
        }
        return false;
    }
    
    /**
     * Copies the server's value; isReady reports whether it is above zero.
     */
    private void onReadyState(final Packet packet) {
        this.readyFlag = packet.readInt(8);
    }
    
    /**
     * Requires a live connection, since connection is dereferenced directly.
     */
    public boolean isOnline() {
        return this.connection.isConnected();
    }
    
    public boolean isReady() {
        return this.readyFlag > 0;
    }
    
    /**
     * 20-byte packet of type 529 with selfId at 8, 0 at 12 and 1 at 16.
     */
    public void sendQuit() {
        final Packet buf = new Packet(20);
        buf.writeInt(0, 529);
        buf.writeInt(4, 12);
        buf.writeInt(8, this.selfId);
        buf.writeInt(12, 0);
        buf.writeInt(16, 1);
        this.connection.send(buf.getBytes(), 0, 20);
    }
    
    /**
     * 16-byte packet of type 526 carrying only selfId at 8.
     */
    public void sendQuitRequest() {
        ++this.requestCount;
        final Packet buf = new Packet(16);
        buf.writeInt(0, 526);
        buf.writeInt(4, 8);
        buf.writeInt(8, this.selfId);
        this.connection.send(buf.getBytes(), 0, 16);
    }
    
    /**
     * Prepares a 527 answer that echoes the requester's int from 12 and defaults to refusal at 16,
     * then asks the user through dialog 3; answerQuitRequest fills in and sends the answer.
     */
    public void onQuitRequest(final Packet buf) {
        final int seat = this.seatOf(buf.readInt(8));
        final int flags = buf.readInt(12);
        this.pendingPacket = new Packet(20);
        this.pendingPacket.writeInt(0, 527);
        this.pendingPacket.writeInt(4, 12);
        this.pendingPacket.writeInt(8, this.selfId);
        this.pendingPacket.writeInt(12, flags);
        this.pendingPacket.writeInt(16, 0);
        final String s = Util.bytesToString(this.players[seat].nameBytes);
        final String msg = new StringBuffer().append("[").append(s).append("]").append("请求退出游戏,您是否同意?").toString();
        Util.showDialog(msg, this.host, 3, 2);
    }
    
    /**
     * Writes 1 or 0 into the prepared answer at 16 and sends it once; without a pending answer
     * nothing happens.
     */
    public void answerQuitRequest(final boolean b) {
        if (this.pendingPacket != null) {
            this.pendingPacket.writeInt(16, b ? 1 : 0);
            this.connection.send(this.pendingPacket.getBytes(), 0, 20);
            this.pendingPacket = null;
        }
    }
    
    /**
     * A status of 0 at 12 is ignored; otherwise the int at 8 names the player the reply concerns
     * and the int at 16 says whether they agreed.
     */
    public void onQuitReply(final Packet packet) {
        final int gameStatus = packet.readInt(12);
        if (0 == gameStatus) {
            return;
        }
        final int playerId = packet.readInt(8);
        final int agreed = packet.readInt(16);
        // When the reply concerns the local player and is positive, a 529 packet carrying the
        // status is prepared and dialog 5 asks for confirmation; sendPending sends it.
        if (playerId == this.selfId && agreed > 0) {
            this.pendingPacket = new Packet(20);
            this.pendingPacket.writeInt(0, 529);
            this.pendingPacket.writeInt(4, 12);
            this.pendingPacket.writeInt(8, this.selfId);
            this.pendingPacket.writeInt(12, gameStatus);
            this.pendingPacket.writeInt(16, 0);
            Util.showDialog("游戏正在进行中,如果您现在退出,其他游戏者将无法继续进行游戏.\n您一定要退出本游戏吗?", this.host, 5, 2);
        }
        else if (0 == agreed) {
            final int seat = this.seatOf(playerId);
            final String s2 = Util.bytesToString(this.players[seat].nameBytes);
            final String msg = new StringBuffer().append("[").append(s2).append("]").append("不同意!本轮还没有结束,现在退出要被扣分的,您还要退出吗?").toString();
            Util.showDialog(msg, this.host, 4, 2);
        }
    }
    
    /**
     * Sends whatever packet is prepared, at most once, then clears the slot.
     */
    public void sendPending() {
        if (this.pendingPacket != null) {
            this.connection.send(this.pendingPacket.getBytes(), 0, 20);
            this.pendingPacket = null;
        }
    }
    
    /**
     * Matches the 20-byte name at 8 against every seat; the flag gives state 1, otherwise state 4,
     * and that seat's region is redrawn.
     */
    private boolean onPlayerOnline(final Packet buf, final boolean ready) {
        final String name = buf.readString(8, 20);
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i].name != null) {
                if (name.compareTo(this.players[i].name) == 0) {
                    this.players[i].state = (ready ? 1 : 4);
                    int slot;
                    if (1 == i) {
                        slot = 12;
                    }
                    else if (0 == i) {
                        slot = 11;
                    }
                    else {
                        slot = 10;
                    }
                    this.host.repaintRegion(slot);
                }
            }
        }
        return true;
    }
    
    /**
     * Reads three 24-byte records from offset 20, each a C string name followed by a state int 20
     * bytes in, and copies the state to the seat with that name.
     */
    private boolean onPlayerStates(final Packet buf) {
        int offset = 20;
        for (int i = 0; i < 3; ++i) {
            final String player = buf.readCString(offset);
            for (int j = 0; j < this.players.length; ++j) {
                if (this.players[j].name != null && player.compareTo(this.players[j].name) == 0) {
                    this.players[j].state = buf.readInt(offset + 20);
                    int slot;
                    if (1 == j) {
                        slot = 12;
                    }
                    else if (0 == j) {
                        slot = 11;
                    }
                    else {
                        slot = 10;
                    }
                    this.host.repaintRegion(slot);
                }
            }
            offset += 24;
        }
        return true;
    }
    
    /**
     * The int at 8 decides: zero keeps a copy for finishExit and shows the text at offset 36 in
     * dialog 6, anything else runs finishExit at once.
     */
    private boolean onServerNotice(final Packet buf) {
        final int accepted = buf.readInt(8);
        if (0 == accepted) {
            this.pendingPacket = buf.copy();
            final String msg = Util.stringAt(buf.getBytes(), 36);
            Util.showDialog(msg, this.host, 6, 1);
        }
        else {
            this.finishExit();
        }
        return true;
    }
    
    /**
     * Reads two flags from the kept notice, ints at 24 and 28: the first closes the connection,
     * the second resets the game; without a kept notice neither happens.
     */
    public void finishExit() {
        int shouldClose = 0;
        int resetGame = 0;
        if (this.pendingPacket != null) {
            shouldClose = this.pendingPacket.readInt(24);
            resetGame = this.pendingPacket.readInt(28);
            this.pendingPacket = null;
        }
        if (shouldClose > 0 && this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
        if (resetGame > 0) {
            this.host.resetGame(false);
        }
    }
    
    /**
     * Copies hand cards until the first absent slot, so a sorted hand must keep present cards at
     * the front.
     */
    private int collectSorted() {
        int idx = 0;
        for (int i = 0; i < this.handCards.length && this.handCards[i].isVisible(); ++i) {
            this.sortedCards[idx++] = this.handCards[i];
        }
        this.sortedCount = idx;
        if (0 == this.sortedCount) {
            return 0;
        }
        return idx;
    }
    
    /**
     * Clears the hint locks on every card in sortedCards; each try helper starts from this state.
     */
    private void unlockAll() {
        for (int i = 0; i < this.sortedCount; ++i) {
            this.sortedCards[i].unlock();
        }
    }
    
    // 提示：依次选出能压过上家的牌组
    public boolean nextHint() {
        // Hints are offered only on the local turn in phase 7 and only when a play must beat
        // lastPlayed.
        final Card[] cmp = this.lastPlayed;
        final int cmpCount = this.lastPlayedCount;
        final int handCount = this.sortedCount;
        if (1 != this.currentSeat || this.leading > 0 || 7 != this.phase) {
            return false;
        }
        // The candidate list is rebuilt only after a play or pass; later calls just step through
        // the stored list.
        if (this.hintsStale) {
            this.pendingCount = 0;
            // cmp is sorted by classifyHand here, and cmp[0] then serves as the rank to beat in
            // every case below.
            final int comboType = this.classifyHand(cmp, cmpCount);
            // sortedCards is reordered by rank so each loop can skip a whole rank by walking past
            // equal neighbours.
            this.sortByRank(this.sortedCards, handCount);
            this.unlockAll();
            switch (comboType) {
                case 1: {
                    // Offers one card of each rank above the led card; the card is locked just
                    // long enough for addCandidate to copy it, and later cards of the same rank
                    // are skipped.
                    int i = 0;
                    while (i < handCount) {
                        final int cardH = this.sortedCards[i].rank;
                        if (cardH > cmp[0].rank) {
                            this.sortedCards[i].lock();
                            this.addCandidate(cardH);
                            this.sortedCards[i].unlock();
                            while (i < handCount && this.sortedCards[i].rank == cardH) {
                                ++i;
                            }
                        }
                        else {
                            ++i;
                        }
                    }
                    break;
                }
                case 2: {
                    int i = 0;
                    while (i < handCount - 1) {
                        final int cardH = this.sortedCards[i].rank;
                        // cmpCount / 2 is the number of pairs to match, so a 6-card pair run asks
                        // for three consecutive pairs.
                        if (cardH > cmp[0].rank && this.tryPair(i, cardH, cmpCount / 2)) {
                            this.addCandidate(cardH);
                            while (i < handCount && this.sortedCards[i].rank == cardH) {
                                ++i;
                            }
                        }
                        else {
                            ++i;
                        }
                    }
                    break;
                }
                case 3: {
                    int i = 0;
                    while (i < handCount - 2) {
                        final int cardH = this.sortedCards[i].rank;
                        if (cardH > cmp[0].rank && this.tryTriple(i, cardH, cmpCount / 3)) {
                            this.addCandidate(cardH);
                            while (i < handCount && this.sortedCards[i].rank == cardH) {
                                ++i;
                            }
                        }
                        else {
                            ++i;
                        }
                    }
                    break;
                }
                case 4: {
                    // A run cannot be beaten with fewer cards than it holds; matchCards looks for
                    // one card of each rank counting down from cardH, ignoring cards with code 52
                    // or above.
                    if (handCount < cmpCount) {
                        break;
                    }
                    int i = 0;
                    while (i < handCount) {
                        final int cardH = this.sortedCards[i].rank;
                        if (this.sortedCards[i].getId() < 52 && cardH > cmp[0].rank && this.matchCards(i, cardH, cmpCount, -1)) {
                            this.addCandidate(cardH);
                            while (i < handCount && this.sortedCards[i].rank == cardH) {
                                ++i;
                            }
                        }
                        else {
                            ++i;
                        }
                    }
                    break;
                }
                case 5: {
                    int i = 0;
                    while (i < handCount - 3) {
                        final int cardH = this.sortedCards[i].rank;
                        // The divisor is the cards per unit of the led type: 4 here for a triple
                        // with one extra card, so 8 led cards ask for two triples.
                        if (cardH > cmp[0].rank && this.tryTripleKicker(i, cardH, cmpCount / 4)) {
                            this.addCandidate(cardH);
                            while (i < handCount && this.sortedCards[i].rank == cardH) {
                                ++i;
                            }
                        }
                        else {
                            ++i;
                        }
                    }
                    break;
                }
                case 6: {
                    int i = 0;
                    while (i < handCount - 4) {
                        final int cardH = this.sortedCards[i].rank;
                        if (cardH > cmp[0].rank && this.tryTripleBoth(i, cardH, cmpCount / 5)) {
                            this.addCandidate(cardH);
                            while (i < handCount && this.sortedCards[i].rank == cardH) {
                                ++i;
                            }
                        }
                        else {
                            ++i;
                        }
                    }
                    break;
                }
                case 7: {
                    int i = 0;
                    while (i < handCount - 4) {
                        final int cardH = this.sortedCards[i].rank;
                        // Divisors 5, 6, 6, 8 and 7 match the unit sizes of types 7 to 11.
                        if (cardH > cmp[0].rank && this.tryQuad(i, cardH, cmpCount / 5)) {
                            this.addCandidate(cardH);
                            while (i < handCount && this.sortedCards[i].rank == cardH) {
                                ++i;
                            }
                        }
                        else {
                            ++i;
                        }
                    }
                    break;
                }
                case 8: {
                    int i = 0;
                    while (i < handCount - 5) {
                        final int cardH = this.sortedCards[i].rank;
                        if (cardH > cmp[0].rank && this.tryQuadSingles(i, cardH, cmpCount / 6)) {
                            this.addCandidate(cardH);
                            while (i < handCount && this.sortedCards[i].rank == cardH) {
                                ++i;
                            }
                        }
                        else {
                            ++i;
                        }
                    }
                    break;
                }
                case 9: {
                    int i = 0;
                    while (i < handCount - 5) {
                        final int cardH = this.sortedCards[i].rank;
                        if (cardH > cmp[0].rank && this.tryQuadPairs(i, cardH, cmpCount / 6)) {
                            this.addCandidate(cardH);
                            while (i < handCount && this.sortedCards[i].rank == cardH) {
                                ++i;
                            }
                        }
                        else {
                            ++i;
                        }
                    }
                    break;
                }
                case 10: {
                    int i = 0;
                    while (i < handCount - 7) {
                        final int cardH = this.sortedCards[i].rank;
                        if (cardH > cmp[0].rank && this.tryPlane(i, cardH, cmpCount / 8)) {
                            this.addCandidate(cardH);
                            while (i < handCount && this.sortedCards[i].rank == cardH) {
                                ++i;
                            }
                        }
                        else {
                            ++i;
                        }
                    }
                    break;
                }
                case 11: {
                    int i = 0;
                    while (i < handCount - 6) {
                        final int cardH = this.sortedCards[i].rank;
                        if (cardH > cmp[0].rank && this.tryPlaneWings(i, cardH, cmpCount / 7)) {
                            this.addCandidate(cardH);
                            while (i < handCount && this.sortedCards[i].rank == cardH) {
                                ++i;
                            }
                        }
                        else {
                            ++i;
                        }
                    }
                    break;
                }
                case 14: {
                    int i = 0;
                    while (i < handCount - 3) {
                        final int cardH = this.sortedCards[i].rank;
                        // Offers a four-of-a-kind when it holds more cards of a rank than the led
                        // one, or the same count at a higher rank.
                        final int cnt = this.countEqual(i, cardH, 4);
                        if (cnt <= cmpCount && (cnt != cmpCount || cardH <= cmp[0].rank)) {
                            ++i;
                        }
                        else {
                            this.addCandidate(cardH);
                            while (i < handCount && this.sortedCards[i].rank == cardH) {
                                ++i;
                            }
                        }
                    }
                    break;
                }
                case 15: {
                    // Types 15 to 18 ask for at least 5 to 8 cards of one rank above the led rank.
                    this.tryPlayGroup(cmp, handCount, 5);
                    break;
                }
                case 16: {
                    this.tryPlayGroup(cmp, handCount, 6);
                    break;
                }
                case 17: {
                    this.tryPlayGroup(cmp, handCount, 7);
                    break;
                }
                case 18: {
                    this.tryPlayGroup(cmp, handCount, 8);
                    break;
                }
                default: {
                    break;
                }
            }
            // For ordinary led types, any rank held four or more times is also offered, keyed 100
            // times the count plus the rank, so four 7s get 407.
            if (comboType < 13) {
                int i = 0;
                while (i < handCount) {
                    final int cardH = this.sortedCards[i].rank;
                    final int cnt = this.countEqual(i, cardH, 4);
                    if (cnt >= 4) {
                        this.addCandidate(cnt * 100 + cardH);
                        while (i < handCount && this.sortedCards[i].rank == cardH) {
                            ++i;
                        }
                    }
                    else {
                        ++i;
                    }
                }
            }
            // Holding two cards with code 52 or above adds one more candidate, keyed 1000.
            int jokers = 0;
            for (int k = 0; k < handCount; ++k) {
                if (this.sortedCards[k].getId() >= 52) {
                    ++jokers;
                }
            }
            if (jokers == 2) {
                this.unlockAll();
                for (int k = 0; k < handCount; ++k) {
                    if (this.sortedCards[k].getId() >= 52) {
                        this.sortedCards[k].lock();
                    }
                }
                this.addCandidate(1000);
            }
            // Candidates are ordered by sortKey through CardList.sort and the index starts before
            // the first so the next step shows entry 0.
            CardList.sort(this.pendingCandidates, this.pendingCount);
            this.pendingIndex = -1;
            this.hintsStale = false;
        }
        // With nothing to offer the turn is passed automatically and false is returned.
        if (0 == this.pendingCount) {
            this.passTurn();
            return false;
        }
        // Steps to the next candidate, wrapping to the first after the last.
        if (++this.pendingIndex >= this.pendingCount) {
            this.pendingIndex = 0;
        }
        this.clearPlay();
        this.selectCandidate(this.pendingCandidates[this.pendingIndex]);
        return true;
    }
    
    /**
     * Offers every rank above the led card that the hand holds at least size times, locking all
     * cards of that rank through countEqual.
     */
    private void tryPlayGroup(final Card[] cmp, final int handCount, final int size) {
        int i = 0;
        while (i <= handCount - size) {
            final int cardH = this.sortedCards[i].rank;
            if (cardH <= cmp[0].rank || this.countEqual(i, cardH, size) <= 0) {
                ++i;
            }
            else {
                this.addCandidate(cardH);
                while (i < handCount && this.sortedCards[i].rank == cardH) {
                    ++i;
                }
            }
        }
    }
    
    /**
     * Only the selected flag is cleared here; hint locks are left alone.
     */
    private void clearPlay() {
        for (int i = 0; i < this.sortedCount; ++i) {
            if (this.sortedCards[i].isSelected()) {
                this.sortedCards[i].setSelected(false);
            }
        }
        this.host.repaintRegion(4);
    }
    
    /**
     * Selects every sortedCards card whose id equals one in the candidate, and returns how many
     * were selected.
     */
    private int selectCandidate(final CardList list) {
        int selected = 0;
        for (int i = 0; i < list.index; ++i) {
            final int id = list.get(i).getId();
            for (int j = 0; j < this.sortedCount; ++j) {
                if (this.sortedCards[j].getId() == id) {
                    this.sortedCards[j].setSelected(true);
                    ++selected;
                }
            }
        }
        return selected;
    }
    
    /**
     * Sorts seq with rule 0 in place and returns a type code, 0 when the cards form no recognised
     * hand; the code picks the hint strategy and feeds compareHands.
     */
    private int classifyHand(final Card[] seq, final int count) {
        Card.sortCards(seq, count, 0);
        if (1 == count) {
            return 1;
        }
        // Two cards give type 2 when their ranks match and type 13 when both have code 52 or
        // above.
        if (2 == count) {
            if (this.hasSameRank(seq, 0, 2)) {
                return 2;
            }
            if (this.allJokers(seq, 2)) {
                return 13;
            }
            return 0;
        }
        else if (3 == count) {
            if (this.hasSameRank(seq, 0, 3)) {
                return 3;
            }
            return 0;
        }
        else if (4 == count) {
            // Four equal ranks give type 14, three equal ranks at the front give type 5.
            if (this.hasSameRank(seq, 0, 4)) {
                return 14;
            }
            if (this.hasSameRank(seq, 0, 3)) {
                return 5;
            }
            return 0;
        }
        else {
            // Five or more consecutive descending ranks are type 4 whatever the count.
            if (this.isConsecutive(seq, count)) {
                return 4;
            }
            if (5 == count) {
                // Five cards: 15 for five equal ranks, 6 for three plus two, 7 for four plus one.
                if (this.hasSameRank(seq, 0, 5)) {
                    return 15;
                }
                if (this.hasSameRank(seq, 0, 3) && this.hasSameRank(seq, 3, 2)) {
                    return 6;
                }
                if (this.hasSameRank(seq, 0, 2) && this.hasSameRank(seq, 2, 3)) {
                    final Card first = seq[0];
                    final Card second = seq[1];
                    for (int i = 0; i < 3; ++i) {
                        seq[i] = seq[i + 2];
                    }
                    seq[3] = first;
                    seq[4] = second;
                    return 6;
                }
                if (this.hasSameRank(seq, 0, 4)) {
                    return 7;
                }
                return 0;
            }
            else {
                // Six cards with four equal ranks give 9 when the other two match and 8 otherwise;
                // seven cards as four plus a pair give 11, eight cards as four plus two pairs give
                // 10.
                if (6 == count && this.hasSameRank(seq, 0, 4) && this.hasSameRank(seq, 4, 2)) {
                    return 9;
                }
                if (6 == count && this.hasSameRank(seq, 0, 4)) {
                    return 8;
                }
                if (count == 7 && this.hasSameRank(seq, 0, 4) && this.hasSameRank(seq, 4, 2)) {
                    return 11;
                }
                if (count == 8 && this.hasSameRank(seq, 0, 4) && this.hasSameRank(seq, 4, 2) && this.hasSameRank(seq, 6, 2)) {
                    return 10;
                }
                // Longer hands try the run shapes in this order, and the first match decides the
                // type.
                if (this.isPairRun(seq, count)) {
                    return 2;
                }
                if (this.isTriplePairs(seq, count)) {
                    return 6;
                }
                if (this.isTripleRun(seq, count)) {
                    return 3;
                }
                if (this.isTripleWithSingles(seq, count)) {
                    return 5;
                }
                if (this.isQuadSingles(seq, count)) {
                    return 7;
                }
                if (this.isQuadPairs(seq, count)) {
                    return 9;
                }
                if (this.isPlaneOnly(seq, count)) {
                    return 8;
                }
                if (this.isPlaneWithWings(seq, count)) {
                    return 10;
                }
                if (this.isMixedRun(seq, count)) {
                    return 11;
                }
                return 0;
            }
        }
    }
    
    /**
     * Bounds are checked against the array length, not the hand count; a range that does not fit
     * returns false.
     */
    private boolean hasSameRank(final Card[] seq, final int start, final int len) {
        if (start < seq.length && start + len <= seq.length) {
            final int rank = seq[start].rank;
            for (int i = start + 1; i < start + len; ++i) {
                if (seq[i].rank != rank) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * True only when each of the first len cards has code 52 or more.
     */
    private boolean allJokers(final Card[] seq, final int len) {
        for (int i = 0; i < len; ++i) {
            if (seq[i].getId() < 52) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Needs at least five cards, each exactly one rank below the one before, none of rank 12:
     * ranks 7, 6, 5, 4, 3 pass, while 7, 6, 5, 4, 4 fail.
     */
    private boolean isConsecutive(final Card[] seq, final int len) {
        if (len < 5) {
            return false;
        }
        int rank = seq[0].rank;
        int i = 0;
        while (i < len) {
            if (rank != seq[i].rank) {
                return false;
            }
            if (seq[i].rank == 12) {
                return false;
            }
            --rank;
            ++i;
        }
        if (i >= len) {
            return true;
        }
        return false;
    }
    
    /**
     * True when any of the first len cards has code 52 or more; isPairRun uses it to refuse such
     * cards in a pair run.
     */
    private boolean hasJoker(final Card[] seq, final int len) {
        for (int i = 0; i < len; ++i) {
            if (seq[i].getId() >= 52) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Counts equal-rank groups of groupSize from the start and stops at the first position that is
     * not a group; a counted group of rank 12 makes the whole result 0.
     */
    private int countGroups(final Card[] seq, final int len, final int groupSize) {
        int cnt = 0;
        for (int i = 0; i < len; i += groupSize) {
            if (!this.hasSameRank(seq, i, groupSize)) {
                return cnt;
            }
            if (seq[i].rank == 12) {
                return 0;
            }
            ++cnt;
        }
        return cnt;
    }
    
    /**
     * With start 0 every group's first card must step down one rank across the whole length; with
     * start above 0 only the first start groups are checked, leaving the trailing extra cards
     * free.
     */
    private boolean matchRun(final Card[] seq, final int len, final int groupSize, final int start) {
        int rank = seq[0].rank;
        int i = 0;
        if (0 == start) {
            while (i < len) {
                if (seq[i].rank != rank) {
                    return false;
                }
                --rank;
                i += groupSize;
            }
            if (i >= len) {
                return true;
            }
            return false;
        }
        else if (start > 0) {
            int j = 0;
            while (j < start) {
                if (seq[i].rank != rank) {
                    return false;
                }
                --rank;
                i += groupSize;
                ++j;
            }
            if (j >= start) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }
    
    /**
     * Even length of at least six, no card with code 52 or above, and pairs whose ranks step down
     * by one.
     */
    private boolean isPairRun(final Card[] seq, final int len) {
        if (len < 6) {
            return false;
        }
        if (len % 2 != 0) {
            return false;
        }
        if (this.hasJoker(seq, len)) {
            return false;
        }
        final int cnt = this.countGroups(seq, len, 2);
        if (cnt * 2 != len) {
            return false;
        }
        return this.matchRun(seq, len, 2, 0);
    }
    
    /**
     * Every card must sit in a triple, six or more cards, and the triples must step down by one
     * rank.
     */
    private boolean isTripleRun(final Card[] seq, final int len) {
        if (len < 6) {
            return false;
        }
        if (len % 3 != 0) {
            return false;
        }
        final int cnt = this.countGroups(seq, len, 3) * 3;
        if (cnt != len) {
            return false;
        }
        return this.matchRun(seq, len, 3, 0);
    }
    
    /**
     * Triples followed by as many extra cards: eight cards give two triples and two extras.
     */
    private boolean isTripleWithSingles(final Card[] seq, final int len) {
        if (len < 8) {
            return false;
        }
        if (len % 4 != 0) {
            return false;
        }
        final int cnt = this.countGroups(seq, len, 3);
        final int extra = len - cnt * 3;
        if (extra != cnt) {
            return false;
        }
        return this.matchRun(seq, len, 3, cnt);
    }
    
    /**
     * Triples followed by one pair each: ten cards give two triples at 0 and 3, then pairs at 6
     * and 8.
     */
    private boolean isTriplePairs(final Card[] seq, final int len) {
        if (len < 10) {
            return false;
        }
        if (len % 5 != 0) {
            return false;
        }
        final int cnt = this.countGroups(seq, len, 3);
        final int extra = len - cnt * 3;
        if (extra / 2 != cnt) {
            return false;
        }
        if (this.matchRun(seq, len, 3, cnt)) {
            for (int j = 0; j < cnt; ++j) {
                final int pos = 3 * cnt + 2 * j;
                if (!this.hasSameRank(seq, pos, 2)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Fours followed by one extra card each: ten cards give two fours and two extras.
     */
    private boolean isQuadSingles(final Card[] seq, final int len) {
        if (len < 10) {
            return false;
        }
        if (len % 5 != 0) {
            return false;
        }
        final int cnt = this.countGroups(seq, len, 4);
        final int extra = len - cnt * 4;
        if (extra != cnt) {
            return false;
        }
        return this.matchRun(seq, len, 4, cnt);
    }
    
    /**
     * Fours followed by two cards each that form pairs: twelve cards give two fours and pairs at 8
     * and 10.
     */
    private boolean isQuadPairs(final Card[] seq, final int len) {
        if (len < 12) {
            return false;
        }
        if (len % 6 != 0) {
            return false;
        }
        final int cnt = this.countGroups(seq, len, 4);
        final int extra = len - cnt * 4;
        if (extra != 2 * cnt) {
            return false;
        }
        if (this.matchRun(seq, len, 4, cnt)) {
            for (int j = 0; j < cnt; ++j) {
                final int pos = 4 * cnt + 2 * j;
                if (!this.hasSameRank(seq, pos, 2)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Same sizes as isQuadPairs but the extra cards need not pair; classifyHand reaches it only
     * after isQuadPairs failed.
     */
    private boolean isPlaneOnly(final Card[] seq, final int len) {
        if (len < 12) {
            return false;
        }
        if (len % 6 != 0) {
            return false;
        }
        final int cnt = this.countGroups(seq, len, 4);
        final int extra = len - cnt * 4;
        if (extra != 2 * cnt) {
            return false;
        }
        return this.matchRun(seq, len, 4, cnt);
    }
    
    /**
     * Fours followed by four cards each as pairs: sixteen cards give two fours and four pairs from
     * offset 8.
     */
    private boolean isPlaneWithWings(final Card[] seq, final int len) {
        if (len < 16) {
            return false;
        }
        if (len % 8 != 0) {
            return false;
        }
        final int cnt = this.countGroups(seq, len, 4);
        final int extra = len - cnt * 4;
        if (extra != 4 * cnt) {
            return false;
        }
        if (this.matchRun(seq, len, 4, cnt)) {
            for (int j = 0; j < 2 * cnt; ++j) {
                final int pos = 4 * cnt + 2 * j;
                if (!this.hasSameRank(seq, pos, 2)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Fours followed by three cards each, where the first cnt of the extras form pairs: fourteen
     * cards give two fours, pairs at 8 and 10, and two single cards.
     */
    private boolean isMixedRun(final Card[] seq, final int len) {
        if (len < 14) {
            return false;
        }
        if (len % 7 != 0) {
            return false;
        }
        final int cnt = this.countGroups(seq, len, 4);
        final int extra = len - cnt * 4;
        if (extra != 3 * cnt) {
            return false;
        }
        if (this.matchRun(seq, len, 4, cnt)) {
            for (int j = 0; j < cnt; ++j) {
                final int pos = 4 * cnt + 2 * j;
                if (!this.hasSameRank(seq, pos, 2)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Copies every locked card of sortedCards into the next candidate list; it refuses when 17 are
     * already stored or nothing is locked, so a helper must lock its cards first.
     */
    private boolean addCandidate(final int sortKey) {
        int idx = 0;
        if (this.pendingCount >= 17) {
            return false;
        }
        int selected = 0;
        for (int i = 0; i < this.sortedCount; ++i) {
            if (this.sortedCards[i].isLocked()) {
                ++selected;
            }
        }
        if (selected == 0) {
            return false;
        }
        this.pendingCandidates[this.pendingCount].allocate(selected);
        this.pendingCandidates[this.pendingCount].index = selected;
        this.pendingCandidates[this.pendingCount].sortKey = sortKey;
        for (int i = 0; i < this.sortedCount; ++i) {
            if (this.sortedCards[i].isLocked()) {
                this.pendingCandidates[this.pendingCount].put(idx++, this.sortedCards[i]);
            }
        }
        ++this.pendingCount;
        return true;
    }
    
    /**
     * Returns 0 when the group at begin is not all one rank; otherwise clears all locks, then for
     * a single unit locks the group and returns 1, or returns needCount for the caller to try a
     * run.
     */
    private int checkGroup(final int begin, final int rank, final int needCount, final int groupSize) {
        boolean mixed = false;
        for (int i = 1; i < groupSize; ++i) {
            if (this.sortedCards[begin + i].rank != rank) {
                mixed = true;
            }
        }
        if (mixed) {
            return 0;
        }
        this.unlockAll();
        if (needCount == 1) {
            for (int i = 0; i < groupSize; ++i) {
                this.sortedCards[begin + i].lock();
            }
            return 1;
        }
        return needCount;
    }
    
    /**
     * Locks one group of groupSize for each rank from highest down over length ranks, skipping
     * rank 12; for highest 9, length 3 and pairs it needs pairs of 9, 8 and 7.
     */
    private boolean checkRun(final int highest, final int length, final int groupSize) {
        if (highest - length + 1 < 0) {
            return false;
        }
        final boolean[] matched = new boolean[17];
        for (int i = 0; i < length; ++i) {
            matched[i] = false;
        }
        boolean mixed = false;
        int i = 0;
        while (i < this.sortedCount - groupSize + 1) {
            mixed = false;
            for (int j = 0; j < groupSize - 1; ++j) {
                if (this.sortedCards[i].rank != this.sortedCards[i + j + 1].rank) {
                    mixed = true;
                    break;
                }
            }
            if (!mixed) {
                final int offset = highest - this.sortedCards[i].rank;
                if (this.sortedCards[i].rank == 12) {
                    i += groupSize;
                }
                else {
                    // A group outside the wanted ranks is passed over entirely, and only the first
                    // groupSize cards of a larger group are locked.
                    if (offset >= 0 && offset < length) {
                        matched[offset] = true;
                        for (int j = 0; j < groupSize; ++j) {
                            this.sortedCards[i + j].lock();
                        }
                    }
                    final int rank = this.sortedCards[i].rank;
                    while (i < this.sortedCount && this.sortedCards[i].rank == rank) {
                        ++i;
                    }
                }
            }
            else {
                ++i;
            }
        }
        // Any missing rank unlocks everything and fails the run.
        for (int j = 0; j < length; ++j) {
            if (!matched[j]) {
                this.unlockAll();
                return false;
            }
        }
        return true;
    }
    
    /**
     * A single pair when one is asked for, otherwise a run of pairs counting down from rank.
     */
    private boolean tryPair(final int begin, final int rank, final int pairCount) {
        final int result = this.checkGroup(begin, rank, pairCount, 2);
        if (0 == result) {
            return false;
        }
        if (1 == result) {
            return true;
        }
        return this.checkRun(rank, pairCount, 2);
    }
    
    /**
     * A single triple when one is asked for, otherwise a run of triples counting down from rank.
     */
    boolean tryTriple(final int begin, final int rank, final int tripleCount) {
        final int result = this.checkGroup(begin, rank, tripleCount, 3);
        if (0 == result) {
            return false;
        }
        if (1 == result) {
            return true;
        }
        return this.checkRun(rank, tripleCount, 3);
    }
    
    /**
     * Adds one extra card per triple, taking the unlocked cards nearest the end of sortedCards;
     * failing to find enough unlocks everything.
     */
    boolean tryTripleKicker(final int begin, final int rank, final int tripleCount) {
        boolean picked = false;
        final int result = this.checkGroup(begin, rank, tripleCount, 3);
        if (0 == result) {
            return false;
        }
        if (1 == result) {
            for (int i = this.sortedCount - 1; i >= 0; --i) {
                if (!this.sortedCards[i].isLocked()) {
                    this.sortedCards[i].lock();
                    picked = true;
                    break;
                }
            }
            if (picked) {
                return true;
            }
            this.unlockAll();
            return false;
        }
        else {
            if (!this.checkRun(rank, tripleCount, 3)) {
                return false;
            }
            int cnt = 0;
            for (int i = this.sortedCount - 1; i >= 0; --i) {
                if (!this.sortedCards[i].isLocked()) {
                    ++cnt;
                    this.sortedCards[i].lock();
                    if (cnt == tripleCount) {
                        break;
                    }
                }
            }
            if (cnt == tripleCount) {
                return true;
            }
            this.unlockAll();
            return false;
        }
    }
    
    /**
     * Adds one pair per triple, found as two adjacent unlocked cards of equal rank while searching
     * from the end; for a single triple the search stops before index 3.
     */
    private boolean tryTripleBoth(final int begin, final int rank, final int tripleCount) {
        int cnt = 0;
        final int result = this.checkGroup(begin, rank, tripleCount, 3);
        if (0 == result) {
            return false;
        }
        if (1 == result) {
            cnt = 0;
            for (int i = this.sortedCount - 1; i > 3; --i) {
                if (!this.sortedCards[i].isLocked() && !this.sortedCards[i - 1].isLocked() && this.sortedCards[i].rank == this.sortedCards[i - 1].rank) {
                    this.sortedCards[i].lock();
                    this.sortedCards[i - 1].lock();
                    cnt = 1;
                    break;
                }
            }
            if (cnt == 1) {
                return true;
            }
            this.unlockAll();
            return false;
        }
        else {
            if (!this.checkRun(rank, tripleCount, 3)) {
                return false;
            }
            cnt = 0;
            for (int i = this.sortedCount - 1; i > 0; --i) {
                if (!this.sortedCards[i].isLocked() && !this.sortedCards[i - 1].isLocked() && this.sortedCards[i].rank == this.sortedCards[i - 1].rank) {
                    this.sortedCards[i].lock();
                    this.sortedCards[i - 1].lock();
                    ++cnt;
                    if (cnt == tripleCount) {
                        break;
                    }
                }
            }
            if (cnt == tripleCount) {
                return true;
            }
            this.unlockAll();
            return false;
        }
    }
    
    /**
     * Locks one card of each rank from rank down to rank - needCount + 1, ignoring rank 12 and
     * cards with code 52 or above; for rank 10 and needCount 5 it needs 10, 9, 8, 7 and 6.
     */
    private boolean matchCards(final int begin, final int rank, final int needCount, final int mode) {
        // A run that would reach below rank 0 fails at once.
        if (rank - needCount + 1 < 0) {
            return false;
        }
        this.unlockAll();
        final boolean[] matched = new boolean[17];
        for (int i = 0; i < needCount; ++i) {
            matched[i] = false;
        }
        final int cnt = this.sortedCount;
        int i = 0;
        while (i < cnt) {
            if (this.sortedCards[i].rank != 12 && this.sortedCards[i].getId() < 52) {
                final int offset = rank - this.sortedCards[i].rank;
                if (offset >= 0 && offset < needCount) {
                    matched[offset] = true;
                    this.sortedCards[i].lock();
                }
                final int h = this.sortedCards[i].rank;
                // Mode -1 advances past all cards of a rank, so only the first card of each rank
                // is taken.
                if (mode != -1) {
                    ++i;
                }
                else {
                    while (i < cnt && this.sortedCards[i].rank == h) {
                        ++i;
                    }
                }
            }
            else {
                ++i;
            }
        }
        for (int j = 0; j < needCount; ++j) {
            if (!matched[j]) {
                this.unlockAll();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Counts cards of firstValue from begin; below need it returns 0 and leaves locks alone,
     * otherwise it clears all locks, locks the whole run and returns its length, so four 7s with
     * need 4 give 4.
     */
    private int countEqual(final int begin, final int firstValue, final int need) {
        final int end = this.sortedCount;
        int i = begin;
        while (i < end && this.sortedCards[i].rank == firstValue) {
            ++i;
        }
        if (i - begin < need) {
            return 0;
        }
        this.unlockAll();
        i = begin;
        while (i < end && this.sortedCards[i].rank == firstValue) {
            this.sortedCards[i].lock();
            ++i;
        }
        return i - begin;
    }
    
    /**
     * A four plus one extra card per four, the extras taken unlocked from the end of sortedCards.
     */
    private boolean tryQuad(final int begin, final int rank, final int needCount) {
        boolean picked = false;
        final int result = this.checkGroup(begin, rank, needCount, 4);
        if (0 == result) {
            return false;
        }
        if (1 == result) {
            for (int i = this.sortedCount - 1; i >= 0; --i) {
                if (!this.sortedCards[i].isLocked()) {
                    this.sortedCards[i].lock();
                    picked = true;
                    break;
                }
            }
            if (picked) {
                return true;
            }
            this.unlockAll();
            return false;
        }
        else {
            if (!this.checkRun(rank, needCount, 4)) {
                return false;
            }
            int cnt = 0;
            for (int i = this.sortedCount - 1; i >= 0; --i) {
                if (!this.sortedCards[i].isLocked()) {
                    ++cnt;
                    this.sortedCards[i].lock();
                    if (cnt == needCount) {
                        break;
                    }
                }
            }
            if (cnt == needCount) {
                return true;
            }
            this.unlockAll();
            return false;
        }
    }
    
    /**
     * A four plus two extra cards per four, taken unlocked from the end of sortedCards.
     */
    private boolean tryQuadSingles(final int begin, final int rank, final int needCount) {
        int cnt = 0;
        final int result = this.checkGroup(begin, rank, needCount, 4);
        if (0 == result) {
            return false;
        }
        if (1 == result) {
            cnt = 0;
            for (int i = this.sortedCount - 1; i >= 0; --i) {
                if (!this.sortedCards[i].isLocked()) {
                    ++cnt;
                    this.sortedCards[i].lock();
                    if (cnt == 2) {
                        break;
                    }
                }
            }
            if (cnt == 2) {
                return true;
            }
            this.unlockAll();
            return false;
        }
        else {
            if (!this.checkRun(rank, needCount, 4)) {
                return false;
            }
            cnt = 0;
            for (int i = this.sortedCount - 1; i >= 0; --i) {
                if (!this.sortedCards[i].isLocked()) {
                    ++cnt;
                    this.sortedCards[i].lock();
                    if (cnt == 2 * needCount) {
                        break;
                    }
                }
            }
            if (cnt == 2 * needCount) {
                return true;
            }
            this.unlockAll();
            return false;
        }
    }
    
    /**
     * A four plus one pair per four, pairs being adjacent unlocked cards of equal rank found from
     * the end.
     */
    private boolean tryQuadPairs(final int begin, final int rank, final int needCount) {
        int cnt = 0;
        final int result = this.checkGroup(begin, rank, needCount, 4);
        if (0 == result) {
            return false;
        }
        if (1 == result) {
            cnt = 0;
            for (int i = this.sortedCount - 1; i > 3; --i) {
                if (!this.sortedCards[i].isLocked() && !this.sortedCards[i - 1].isLocked() && this.sortedCards[i].rank == this.sortedCards[i - 1].rank) {
                    this.sortedCards[i].lock();
                    this.sortedCards[i - 1].lock();
                    cnt = 1;
                    break;
                }
            }
            if (cnt == 1) {
                return true;
            }
            this.unlockAll();
            return false;
        }
        else {
            if (!this.checkRun(rank, needCount, 4)) {
                return false;
            }
            cnt = 0;
            for (int i = this.sortedCount - 1; i > 0; --i) {
                if (!this.sortedCards[i].isLocked() && !this.sortedCards[i - 1].isLocked() && this.sortedCards[i].rank == this.sortedCards[i - 1].rank) {
                    ++cnt;
                    this.sortedCards[i].lock();
                    this.sortedCards[i - 1].lock();
                    if (cnt == needCount) {
                        break;
                    }
                }
            }
            if (cnt == needCount) {
                return true;
            }
            this.unlockAll();
            return false;
        }
    }
    
    /**
     * For a single four, two pairs of adjacent unlocked equal-rank cards are added, searching from
     * the end down to index 3.
     */
    private boolean tryPlane(final int begin, final int rank, final int needCount) {
        int cnt = 0;
        final int result = this.checkGroup(begin, rank, needCount, 4);
        if (0 == result) {
            return false;
        }
        if (1 == result) {
            cnt = 0;
            for (int i = this.sortedCount - 1; i > 3; --i) {
                if (!this.sortedCards[i].isLocked() && !this.sortedCards[i - 1].isLocked() && this.sortedCards[i].rank == this.sortedCards[i - 1].rank) {
                    ++cnt;
                    this.sortedCards[i].lock();
                    this.sortedCards[i - 1].lock();
                    if (cnt == 2) {
                        break;
                    }
                }
            }
            if (cnt == 2) {
                return true;
            }
            this.unlockAll();
            return false;
        }
        else {
            if (!this.checkRun(rank, needCount, 4)) {
                return false;
            }
            cnt = 0;
            for (int i = this.sortedCount - 1; i > 0; --i) {
                if (!this.sortedCards[i].isLocked() && !this.sortedCards[i - 1].isLocked() && this.sortedCards[i].rank == this.sortedCards[i - 1].rank) {
                    ++cnt;
                    this.sortedCards[i].lock();
                    this.sortedCards[i - 1].lock();
                    if (cnt == 2 * needCount) {
                        break;
                    }
                }
            }
            if (cnt == 2 * needCount) {
                return true;
            }
            this.unlockAll();
            return false;
        }
    }
    
    /**
     * Adds one pair and one extra single per four, pairs first so the single is chosen from what
     * remains unlocked.
     */
    private boolean tryPlaneWings(final int begin, final int rank, final int needCount) {
        int cnt = 0;
        final int result = this.checkGroup(begin, rank, needCount, 4);
        if (0 == result) {
            return false;
        }
        if (1 == result) {
            cnt = 0;
            for (int i = this.sortedCount - 1; i > 3; --i) {
                if (!this.sortedCards[i].isLocked() && !this.sortedCards[i - 1].isLocked() && this.sortedCards[i].rank == this.sortedCards[i - 1].rank) {
                    this.sortedCards[i].lock();
                    this.sortedCards[i - 1].lock();
                    cnt = 1;
                    break;
                }
            }
            int picked = 0;
            for (int i = this.sortedCount - 1; i >= 0; --i) {
                if (!this.sortedCards[i].isLocked()) {
                    this.sortedCards[i].lock();
                    picked = 1;
                    break;
                }
            }
            if (cnt == 1 && picked == 1) {
                return true;
            }
            this.unlockAll();
            return false;
        }
        else {
            if (!this.checkRun(rank, needCount, 4)) {
                return false;
            }
            cnt = 0;
            for (int i = this.sortedCount - 1; i > 0; --i) {
                if (!this.sortedCards[i].isLocked() && !this.sortedCards[i - 1].isLocked() && this.sortedCards[i].rank == this.sortedCards[i - 1].rank) {
                    this.sortedCards[i].lock();
                    this.sortedCards[i - 1].lock();
                    ++cnt;
                    if (cnt == needCount) {
                        break;
                    }
                }
            }
            int picked = 0;
            for (int i = this.sortedCount - 1; i >= 0; --i) {
                if (!this.sortedCards[i].isLocked()) {
                    this.sortedCards[i].lock();
                    ++picked;
                    if (picked == needCount) {
                        break;
                    }
                }
            }
            if (cnt == needCount && picked == needCount) {
                return true;
            }
            this.unlockAll();
            return false;
        }
    }
    
    /**
     * Positive means the current hand beats the previous one; both hands are classified again,
     * which also re-sorts them.
     */
    private int compareHands(final Card[] currentHand, final int currentCount, final Card[] previousHand, final int previousCount) {
        final int type1 = this.classifyHand(currentHand, currentCount);
        final int type2 = this.classifyHand(previousHand, previousCount);
        if (type1 == type2) {
            switch (type1) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18: {
                    // Same type needs the same size, then the leading ranks decide: a 7 against a
                    // 5 gives 2, equal ranks give 0 and do not beat.
                    if (currentCount != previousCount) {
                        return -1;
                    }
                    return currentHand[0].rank - previousHand[0].rank;
                }
                // Types 0 and 13 fall here, so two type-13 hands never beat each other.
                default: {
                    return 0;
                }
            }
        }
        else {
            // Type 13 beats every other type; type 14 beats every type but 13, and this check runs
            // before the 15 to 18 checks, so 14 beats those as well.
            if (type1 == 13) {
                return 1;
            }
            if (type1 == 14 && type2 != 13) {
                return 1;
            }
            // Type 9 against type 8 is compared by leading rank.
            if (type1 == 9 && type2 == 8) {
                return currentHand[0].rank - previousHand[0].rank;
            }
            // Types 15 to 18 beat any type with a lower code, so 16 beats 15 but not 17.
            if (type1 == 18 && type1 > type2) {
                return 1;
            }
            if (type1 == 17 && type1 > type2) {
                return 1;
            }
            if (type1 == 16 && type1 > type2) {
                return 1;
            }
            if (type1 == 15 && type1 > type2) {
                return 1;
            }
            return -1;
        }
    }
}
