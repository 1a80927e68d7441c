/*
 * Function that casts its input to BookItems.BookItem and passes it with a fixed template to
 * CatalogLinkFactory.applyTemplate. Other input types throw ClassCastException, and andThen and
 * compose use the interface defaults.
 */
package org.zenvovel.library.bookshelf;


import java.util.function.Function;

public final class StringTemplateFunction implements Function {
    public final String template;

    public StringTemplateFunction(String str) {
        this.template = str;
    }

    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override
    public final Object apply(Object obj) {
        return CatalogLinkFactory.applyTemplate(this.template, (BookItems.BookItem) obj);
    }

    public Function compose(Function function) {
        return Function.super.compose(function);
    }
}
