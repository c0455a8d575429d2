package com.appyet.view.observablescrollview;

/**
 * The direction of a finished drag: UP when the finger moved up (the content scrolled on), DOWN when it moved down.
 */
public enum ScrollState {
	STOP, UP, DOWN
}
