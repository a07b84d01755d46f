/*
 * An empty protocol type with no fields that only declares itself an IProtocol.
 */
package com.xiaomi.vip.protocol;

public class TargetElement implements IProtocol {

}
