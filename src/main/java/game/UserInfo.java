/*
 * Holds one player's identity, account and statistics fields. totalScoreText and cardCountText are
 * cached strings, so each must be refreshed after its number changes.
 */
package game;

import room.RoomInfo;

/**
 * 玩家身份信息
 * 
 */
public class UserInfo {

	/** 是否亮牌 */
	public int showCards = 1;

	/** 合计得分 */
	public int totalScore = 0;
	/**
	 * Kept in step with totalScore only through refreshTotalScoreText.
	 */
	public String totalScoreText;

	/**
	 * 用户名
	 */
	public String name;

	public String token;

	/**
	 * 手牌数
	 */
	public int cardCount = 0;
	public String cardCountText;

	/**
	 * 最近出牌数
	 */
	public int playedCount;

	/**
	 * 积分
	 */
	public int score;

	/**
	 * Both byte arrays start as fixed 20-byte buffers.
	 */
	public byte[] nameBytes = new byte[20];
	public byte[] emailBytes = new byte[20];

	/**
	 * 金币
	 */
	public int balance;

	/** 游戏状态 */
	public int state;

	/** address */
	public String address;

	/** e-mail */
	public String email;

	/** 服务器座位号 */
	public short serverId;

	/** 头像 */
	public int avatar;

	/** 用户类型 */
	public byte kind;

	/** 房间信息 */
	public RoomInfo roomInfo;
	
	/**
	 * Sets both text caches to "0".
	 */
	public UserInfo() {
		totalScore = 0;
		refreshTotalScoreText();
		cardCount = 0;
		refreshCardCountText();
	}
	
	public void refreshTotalScoreText() {
		totalScoreText = Integer.toString(totalScore);
	}
	
	public void refreshCardCountText() {
		cardCountText = Integer.toString(cardCount);
	}
}
