/*
 * Defines a one-method conversion and lazy adapters that apply it to each element as iteration
 * proceeds, with a variant that also reports the source's length.
 */
package app.attribute;

import d.b.c.a.mder.Sequence;

import java.util.Iterator;

public interface Converter<F, T> {
	T convert(F attribute);

	class TransformingSizedIterable<F, T> extends TransformingIterable<F,T> implements Sequence<T> {
		public TransformingSizedIterable(final Sequence<? extends F> source, final Converter<? super F, ? extends T> converter) {
			super(source, converter);
		}
		@Override
		public final int length() {
			// The cast holds because the only constructor accepts a Sequence.
			return ((Sequence<?>)this.source).length();
		}
	}

	class TransformingIterable<F, T> implements Iterable<T> {

		protected final Iterable<? extends F> source;
		protected final Converter<? super F, ? extends T> converter;

		public TransformingIterable(final Iterable<? extends F> source, final Converter<? super F, ? extends T> converter) {
			this.source = source;
			this.converter = converter;
		}

		@Override
		public final Iterator<T> iterator() {
			// Each call starts a fresh pass over source, so the iterable can be walked more than
			// once if source allows it.
			return new TransformingIterator<>(this.source.iterator(), this.converter);
		}
	}

	class TransformingIterator<F, T> implements Iterator<T> {

		private final Iterator<? extends F> sourceIterator;
		private final Converter<? super F, ? extends T> converter;

		public TransformingIterator(final Iterator<? extends F> sourceIterator, final Converter<? super F, ? extends T> converter) {
			this.sourceIterator = sourceIterator;
			this.converter = converter;
		}

		@Override
		public final boolean hasNext() {
			return this.sourceIterator.hasNext();
		}

		@Override
		public final T next() {
			// Conversion happens per element on demand and nothing is cached, so each pass calls
			// the converter again.
			final F sourceEnvelope = this.sourceIterator.next();
			return this.converter.convert(sourceEnvelope);
		}

		@Override
		public final void remove() {
			// Removal goes straight to the source iterator and removes the source element behind
			// the last converted value.
			this.sourceIterator.remove();
		}
	}
}
