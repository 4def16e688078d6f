/*
 * Pairs two integer indices, i and j, set once through the package-private constructor.
 */
package com.fenrotor.puzzlestar;

public class MatrixItem {
	public int i = 0;
	public int j = 0;
	MatrixItem(int i, int j){
		this.i = i;
		this.j = j;
	}
}
