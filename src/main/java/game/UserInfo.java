/*
 * Holds one player's identity, account and statistics fields. userIdText and levelText are cached
 * strings, so each must be refreshed after its number changes.
 */
package game;

import room.RoomInfo;

/**
 * 玩家身份信息
 * 
 */
public class UserInfo {

	public int version = 1;

	/** 用户ID */
	public int userId = 0;
	/**
	 * Kept in step with userId only through refreshUserIdText.
	 */
	public String userIdText;

	/**
	 * 用户名
	 */
	public String name;

	public String token;

	/**
	 * 等级
	 */
	public int level = 0;
	public String levelText;

	/**
	 * 总局数
	 */
	public int total;

	/**
	 * 积分
	 */
	public int score;

	/**
	 * Both byte arrays start as fixed 20-byte buffers.
	 */
	public byte[] keyBytes = new byte[20];
	public byte[] dataBytes = new byte[20];

	/**
	 * 金币
	 */
	public int balance;

	/** 座席ID */
	public int slot;

	/** address */
	public String address;

	/** e-mail */
	public String email;

	/** 标记 */
	public short flags;

	/** 游戏状态 */
	public int status;

	/** 用户类型 */
	public byte kind;

	/** 房间信息 */
	public RoomInfo roomInfo;
	
	/**
	 * Sets both text caches to "0".
	 */
	public UserInfo() {
		userId = 0;
		refreshUserIdText();
		level = 0;
		refreshLevelText();
	}
	
	public void refreshUserIdText() {
		userIdText = Integer.toString(userId);
	}
	
	public void refreshLevelText() {
		levelText = Integer.toString(level);
	}
}
