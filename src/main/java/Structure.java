/**
 * Marks a building on a map cell; health starts at 100.
 */
public final class Structure {

	public int health=100;

	public Structure(int health){

	}
	

}
