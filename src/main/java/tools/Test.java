/*
 * Prints 3: a limit of three keeps both empty edge pieces.
 */
package tools;

public class Test {
	public static void main(String[] args) {
		String s = ",法拉利F60,";
		System.out.println(s.split("[,]", 3).length);
	}
}
