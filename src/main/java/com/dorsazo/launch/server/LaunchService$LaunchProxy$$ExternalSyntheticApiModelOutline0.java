/*
 * Declares an empty final class with no fields, constructors or methods, so it carries no
 * behaviour.
 */
package com.dorsazo.launch.server;

public final /* synthetic */ class LaunchService$LaunchProxy$$ExternalSyntheticApiModelOutline0 {
}
