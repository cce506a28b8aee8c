/*
 * Two stages of a match; GameData saves it as text.
 */
package com.valrivio.joe.jambo.model;

public enum GameState {
    RUNNING, FINISHED
}
