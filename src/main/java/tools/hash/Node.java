/*
 * Holds a name and takes equality, hash code and string form from it alone, so equally named nodes
 * act as one map key.
 */
package tools.hash;

public class Node {
	private String nodeName;
	/**
	 * Package-private, so only code in tools.hash can create nodes.
	 */
	Node(String name){
		this.nodeName=name;
		
	}
	public String getName(){
		return nodeName;
	}
	@Override
	public String toString() {
		return nodeName;
	}
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Node){
			return ((Node)obj).nodeName.equals(nodeName);
		}
		return false;
	}
	@Override
	public int hashCode() {
		return nodeName.hashCode();
	}

}
