/*
 * Stand-in for the Linphone SDK (stubs/linphone, see README.md): not Linphone's code, only the
 * members that this project calls, doing their work in memory.
 */
package org.linphone.core;

/**
 * This class is empty here because the interface already gives every method a body; in Linphone it
 * supplies those empty bodies.
 */
public abstract class LinphoneCoreListenerBase implements LinphoneCoreListener {
}
