package com.solberen.lab.newInput;

/**
 * Extra data a KInputResult can carry to Unity; no result sets any yet.
 */
public class KExtraData {
}
