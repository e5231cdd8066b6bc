/*
 * Common base of the events handed to native code.
 */
package hk.com.belnozo.TDPKit;

abstract class AegisAbstractEvent {
}
