/*
 * Integer cell of a polycube with a code that defaults to -1; equality and hashing use only x, y
 * and z.
 */
package sk.melvadex.somacube.model;

public class UnitCube {
	public int x;
	public int y;
	public int z;
	public int code;
	
	public UnitCube(int x, int y, int z){
		this(x, y, z, -1);
	}
	
	public UnitCube(int x, int y, int z, int code){
		this.x = x;
		this.y = y;
		this.z = z;
		this.code = code;
	}
	
	public boolean intersects(UnitCube uc) {
		return x == uc.x && y == uc.y && z == uc.z;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof UnitCube))
			return false;
		UnitCube uc = (UnitCube) o;
		return (x == uc.x && y == uc.y && z == uc.z);
	}
	
	@Override
	public int hashCode() {
		// (1,2,3) hashes as 38*1+2 = 40, then 38*40+3 = 1523.
		int hash = x;
		hash += hash * 37 + y;
		hash += hash * 37 + z;
		return hash;
	}
}
