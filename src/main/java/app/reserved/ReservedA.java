/*
 * Declares an empty final class with no members or behavior.
 */
package app.reserved;

public final class ReservedA
{
}
