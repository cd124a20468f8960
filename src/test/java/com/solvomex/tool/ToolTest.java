package com.solvomex.tool;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ToolTest {

	@Test
	public void splitStringKeepsEmptyPieces() {
		// A middle "||" and a trailing "|" must each still give an empty piece.
		assertEquals(Arrays.asList("cmd://", "EMAIL", "a@b.c", "", "hi"),
				Tool.splitString("cmd://|EMAIL|a@b.c||hi", "|"));
		assertEquals(Arrays.asList("cmd://", "DISABLE", ""),
				Tool.splitString("cmd://|DISABLE|", "|"));
	}
}
