/*
 * Catalog of a code: ICD diagnoses, CHOP treatments and AD codes on case values such as age or SSW.
 */
package splg;

public enum CatalogType {
	ICD, CHOP, AD
}
