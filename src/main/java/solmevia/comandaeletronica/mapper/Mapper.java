/*
 * Generic one-way conversion from an input type to an output type.
 */
package solmevia.comandaeletronica.mapper;

public interface Mapper <I,O> {

    O map(I input);

}
