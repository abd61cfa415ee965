/*
 * Defines a two-constant enum that distinguishes a resumed state from a paused one.
 */
package io.oblatec.internal.c1

enum class ActivityState {
  OnResumed,
  OnPaused;
}
