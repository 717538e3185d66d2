/*
 * Builds model objects, each in the same three steps: construct from a descriptor (plus the parent
 * folio for parts), inject it with the application graph, then call postConstruct. Injecting first
 * matters because ContentImpl.postConstruct uses the injected SignalFactory. As a singleton, a
 * single factory instance is shared within the graph.
 */
package com.evlaria.vector.free01.model;

import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;
import com.evlaria.vector.free01.model.vo.SectionDescriptor;
import com.evlaria.vector.free01.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioFactory
{
    @Inject
    ObjectGraph applicationGraph;
    @Inject
    public FolioFactory()
    {

    }

    public Folio createFolio(FolioDescriptor fd)
    {
        Folio folio = new Folio(fd, this);
        // Injection must come before postConstruct; with the order reversed, ContentImpl-based
        // objects would find _signalFactory still null.
        applicationGraph.inject(folio);
        folio.postConstruct();
        return folio;
    }

    public Article createArticle(ArticleDescriptor ad, Folio folio)
    {
        Article artilce = new Article(ad, folio);
        applicationGraph.inject(artilce);
        artilce.postConstruct();
        return artilce;
    }

    public OtherFolioPart createOtherFolioPart(ArticleDescriptor ad, Folio folio)
    {
        OtherFolioPart part = new OtherFolioPart(ad, folio);
        applicationGraph.inject(part);
        part.postConstruct();
        return part;
    }

    public Section createSection(SectionDescriptor sd, Folio folio)
    {
        Section section = new Section(sd, folio);
        applicationGraph.inject(section);
        section.postConstruct();
        return section;
    }

    public Subscription createSubscription(Receipt receipt)
    {
        // Built from a purchase receipt, with no folio parent.
        Subscription s = new Subscription(receipt);
        applicationGraph.inject(s);
        s.postConstruct();
        return s;
    }
}
