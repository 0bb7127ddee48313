package lt.solderel.android.akropolis.entities;

import lt.solderel.android.indoormap.models.Map;

public class BuildingMap {
	
	//map itself
	private Map[] floors;
	
	/**
	 * Constructs map of building of a specified size.
	 * @param floorNumber number of the highest floor the building has.
	 */
	public BuildingMap(int floorNumber){
		// One slot per floor from 0 to floorNumber, e.g. 3 gives 4 slots.
		floors = new Map[floorNumber + 1];
	}
	
	/**
	 * Returns map of specified floor.
	 * @param floorNumber number of floor which map is needed.
	 * @return map of specified floor.
	 */
	public Map getFloor(int floorNumber){
		// Null for a floor never set. A number outside 0 to the highest floor throws
		// ArrayIndexOutOfBoundsException.
		return floors[floorNumber];
	}
	
	/**
	 * Sets map for floor.
	 * @param floorNumber number of floor that map is to be set.
	 * @param floor floor map that is to be set on the specified floor.
	 */
	public void setFloor(int floorNumber, Map floor){
		floors[floorNumber] = floor;
	}

}
