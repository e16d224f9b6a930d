/*
 * Empty marker type: in a MethodCache parameter list, this class matches a parameter of any type.
 */
package ashy.earl.magicshell.module.util;

public class AnyType {
}
