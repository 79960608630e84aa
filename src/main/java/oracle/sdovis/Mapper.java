package oracle.sdovis;

/**
 * The abstraction of SDO data at logical level.
*/
public interface Mapper
{
}
