/*
 * Base for converters whose subclasses turn a source value into a destination value.
 */
package com.veldetix.sdk.util.converter;

abstract class AFConverter<SrcType, DstType> {
	abstract protected DstType convertImpl( final SrcType src );
}
