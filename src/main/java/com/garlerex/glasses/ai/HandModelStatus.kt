package com.garlerex.glasses.ai

/** Hand model lifecycle state. */
enum class HandModelStatus { READY, MISSING, DOWNLOADING }
