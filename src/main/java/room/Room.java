/*
 * One room of the room list: its id and name, as the descriptor's Rooms setting names them.
 */
package room;

public class Room {
	public int id;
	public String name;

	public Room(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
