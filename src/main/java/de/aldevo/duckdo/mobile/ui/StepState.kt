package de.aldevo.duckdo.mobile.ui

/** The state of a step. */
enum class StepState { DONE, ACTIVE, PENDING }
