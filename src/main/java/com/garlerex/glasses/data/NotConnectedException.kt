package com.garlerex.glasses.data

/** Thrown when an operation needs the glasses but they are not connected. */
class NotConnectedException : IllegalStateException("Glasses are not connected")
