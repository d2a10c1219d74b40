package kd.bos.nocode.property;

/**
 * Marks a no-code drop-down field.
 */
public interface INoCodeComboProp {
}
