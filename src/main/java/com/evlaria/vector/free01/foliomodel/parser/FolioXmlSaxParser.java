/*
 * Turns Folio.xml documents into the folio model in two passes: readDocument runs a SAX parser
 * whose TreeBuilder holds the whole document as an Element tree, and the two entry points then
 * walk that tree. parseFolioXmlToInternalModel fills a FolioDescriptor with one ArticleDescriptor
 * per contentStack, and parseArticleFolioXmlToInternalModel fills a ContentStack with its asset
 * tiles and overlays. Each model object is filled by setFields, which matches attribute and child
 * element names against public non-static fields by reflection and converts values through
 * convert, readRect, createAsset or readItems. Overlays and actions are chosen by type attribute
 * or element name and recurse through readOverlay and readAction, so containers and action groups
 * nest to any depth. No state is kept between calls; each parse builds its own tree.
 */
package com.evlaria.vector.free01.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.AdOverlay;
import com.evlaria.vector.free01.foliomodel.Asset;
import com.evlaria.vector.free01.foliomodel.AudioOverlay;
import com.evlaria.vector.free01.foliomodel.BaseOverlayAction;
import com.evlaria.vector.free01.foliomodel.BindableOverlay;
import com.evlaria.vector.free01.foliomodel.ButtonOverlay;
import com.evlaria.vector.free01.foliomodel.ChangeStateOverlayAction;
import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.foliomodel.HtmlAsset;
import com.evlaria.vector.free01.foliomodel.HyperlinkOverlay;
import com.evlaria.vector.free01.foliomodel.IOverlayBinding;
import com.evlaria.vector.free01.foliomodel.ImageOverlay;
import com.evlaria.vector.free01.foliomodel.ImagePanOverlay;
import com.evlaria.vector.free01.foliomodel.ImageSequenceOverlay;
import com.evlaria.vector.free01.foliomodel.MatchOverlayBinding;
import com.evlaria.vector.free01.foliomodel.NextStateOverlayAction;
import com.evlaria.vector.free01.foliomodel.OnEventOverlayBinding;
import com.evlaria.vector.free01.foliomodel.OpenLinkAction;
import com.evlaria.vector.free01.foliomodel.Overlay;
import com.evlaria.vector.free01.foliomodel.OverlayActionGroup;
import com.evlaria.vector.free01.foliomodel.OverlayEvent;
import com.evlaria.vector.free01.foliomodel.PanoramaOverlay;
import com.evlaria.vector.free01.foliomodel.PauseOverlayAction;
import com.evlaria.vector.free01.foliomodel.PdfAsset;
import com.evlaria.vector.free01.foliomodel.PlaySlideshowOverlayAction;
import com.evlaria.vector.free01.foliomodel.RasterAsset;
import com.evlaria.vector.free01.foliomodel.ResetOverlayAction;
import com.evlaria.vector.free01.foliomodel.SetPropertyOverlayAction;
import com.evlaria.vector.free01.foliomodel.SleepOverlayAction;
import com.evlaria.vector.free01.foliomodel.StartOverlayAction;
import com.evlaria.vector.free01.foliomodel.StopOverlayAction;
import com.evlaria.vector.free01.foliomodel.TargetDimension;
import com.evlaria.vector.free01.foliomodel.VideoOverlay;
import com.evlaria.vector.free01.foliomodel.WebviewOverlay;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.model.vo.FolioDescriptor;
import com.evlaria.vector.free01.utils.BaseXmlParser;
import com.evlaria.vector.free01.utils.UriUtils;
import com.evlaria.vector.free01.utils.Version;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads Folio.xml files into the parser's internal model. SAX reads the document into a small
 * element tree, which is then mapped onto the model.
 *
 * Names are the model's own: an attribute sets the public field of that name (text, numbers,
 * booleans, colours "#AARRGGBB", enums in their fromString spelling, dates, versions, target
 * dimensions, "x,y" points and uris); a child element named after a Rect field holds x, y, width
 * and height; one named after an Asset field holds type, source, width and height; one named after
 * a list, set, map or array of strings or assets holds one child element per item (a map keys
 * strings by their name attribute and assets by their id). Relative uris resolve against the root
 * passed in, except link uris (hyperlink and openLink), which stay as written. Unknown elements
 * and attributes are ignored. FolioXmlReader closes the stream.
 */
final class FolioXmlSaxParser {

    /**
     * Only static helpers live here, so the constructor is private and no instance is made.
     */
    private FolioXmlSaxParser() {
    }

    /**
     * Reads a top-level Folio.xml: the folio element and, in document order, the contentStack
     * elements of its contentStacks element (one per article, index = position).
     */
    static FolioDescriptor parseFolioXmlToInternalModel(InputStream in, Uri folioRootUri) throws Exception {
        // The whole document is in memory before any field is set; a root other than folio throws
        // FolioReaderException.
        final Element folio = readDocument(in, "folio");

        final FolioDescriptor fd = new FolioDescriptor();
        // Attributes are applied first, so the default below only fills targetViewerVersion when
        // no attribute set it.
        setFields(fd, folio, folioRootUri);
        if (fd.targetViewerVersion == null) {
            fd.targetViewerVersion = FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
        }
        // The same uri that resolves relative paths also gives the folio's root folder.
        fd.root = UriUtils.fileFromUri(folioRootUri);

        // Every child of every contentStacks element becomes an article, whatever its name, and
        // several contentStacks elements append in document order.
        for (Element contentStacks : folio.childrenNamed("contentStacks")) {
            for (Element contentStack : contentStacks.children) {
                final ArticleDescriptor ad = new ArticleDescriptor();
                setFields(ad, contentStack, folioRootUri);
                // The index is the list size before the add, so articles count from 0 across all
                // contentStacks elements: the third contentStack read gets index 2.
                ad.index = fd.articleDescriptors.size();
                fd.articleDescriptors.add(ad);
            }
        }

        return fd;
    }

    /**
     * Reads an article's Folio.xml: the contentStack element, its portraitAssets and
     * landscapeAssets (one asset element per tile, holding content, thumbnail and scrubber) and its
     * overlays. An overlay goes in each orientation it has bounds for.
     */
    static ContentStack parseArticleFolioXmlToInternalModel(InputStream in, Uri articleRootUri) throws Exception {
        // The root must be contentStack, else FolioReaderException is thrown.
        final Element contentStack = readDocument(in, "contentStack");

        final ContentStack cs = new ContentStack();
        setFields(cs, contentStack, articleRootUri);
        // contentId is copied after setFields, so it always follows the id attribute of the
        // element.
        cs.contentId = cs.id;
        if (cs.targetViewerVersion == null) {
            cs.targetViewerVersion = FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
        }

        // Children are read in order, so a repeated portraitAssets, landscapeAssets or overlays
        // element replaces what an earlier one gave.
        for (Element child : contentStack.children) {
            if (child.name.equals("portraitAssets")) {
                cs.portraitAssets = readContentStackAssets(child, articleRootUri);
            } else if (child.name.equals("landscapeAssets")) {
                cs.landscapeAssets = readContentStackAssets(child, articleRootUri);
            } else if (child.name.equals("overlays")) {
                // Fresh lists for each overlays element; both are filled from the same pass so the
                // two orientations share overlay objects.
                cs.portraitOverlays = new ArrayList<Overlay>();
                cs.landscapeOverlays = new ArrayList<Overlay>();
                readOverlays(child, articleRootUri, cs.portraitOverlays, cs.landscapeOverlays);
            }
        }

        return cs;
    }

    private static List<ContentStackAsset> readContentStackAssets(Element assets, Uri root) throws Exception {
        final List<ContentStackAsset> result = new ArrayList<ContentStackAsset>();
        // Each child of the assets element becomes one tile, even one with no renditions; a
        // missing content, thumbnail or scrubber leaves that field unset.
        for (Element item : assets.children) {
            final ContentStackAsset asset = new ContentStackAsset();
            for (Element rendition : item.children) {
                if (rendition.name.equals("content")) {
                    asset.content = readAssetRendition(rendition, root);
                } else if (rendition.name.equals("thumbnail")) {
                    asset.thumbnail = readAssetRendition(rendition, root);
                } else if (rendition.name.equals("scrubber")) {
                    asset.scrubber = readAssetRendition(rendition, root);
                }
            }
            result.add(asset);
        }
        return result;
    }

    private static AssetRendition readAssetRendition(Element e, Uri root) throws Exception {
        final AssetRendition rendition = new AssetRendition();
        // Attributes and children go through setFields; the size comes separately from width and
        // height.
        setFields(rendition, e, root);
        rendition.size = readSize(e);
        return rendition;
    }

    private static void readOverlays(Element overlays, Uri root, List<Overlay> portraitOverlays, List<Overlay> landscapeOverlays) throws Exception {
        // Null overlays (application or unknown types) are skipped; an overlay with both bounds
        // goes into both lists as the same object, and one with neither bounds is dropped.
        for (Element e : overlays.children) {
            final Overlay overlay = readOverlay(e, root);
            if (overlay == null) {
                continue;
            }
            if (overlay.portraitBounds != null) {
                portraitOverlays.add(overlay);
            }
            if (overlay.landscapeBounds != null) {
                landscapeOverlays.add(overlay);
            }
        }
    }

    /**
     * "container" and "scrollable frame" both become a ContainerOverlay, which FolioXmlReader turns
     * into a multistate overlay, a scrollable frame or its single child. "application" overlays
     * have no model and are skipped (null).
     */
    private static Overlay readOverlay(Element e, Uri root) throws Exception {
        // The id is read before the type so the skip warning can name the overlay.
        final String id = e.get("id");
        final Overlay overlay;

        // Type values with no case of their own reach default and are skipped like application.
        switch (OverlayType.fromString(e.get("type"))) {
        case AD:
            overlay = new AdOverlay(id);
            break;
        case AUDIO:
            overlay = new AudioOverlay(id);
            break;
        case BUTTON:
            overlay = new ButtonOverlay(id);
            break;
        case CONTAINER:
        case SCROLLABLE_FRAME:
            overlay = new ContainerOverlay(id);
            break;
        case HYPERLINK:
            overlay = new HyperlinkOverlay(id);
            break;
        case IMAGE:
            overlay = new ImageOverlay(id);
            break;
        case IMAGE_PAN:
            overlay = new ImagePanOverlay(id);
            break;
        case IMAGE_SEQUENCE:
            overlay = new ImageSequenceOverlay(id);
            break;
        case PANORAMA:
            overlay = new PanoramaOverlay(id);
            break;
        case SLIDESHOW:
            overlay = new SlideshowOverlay(id);
            break;
        case VIDEO:
            overlay = new VideoOverlay(id);
            break;
        case WEBVIEW:
            overlay = new WebviewOverlay(id);
            break;
        case APPLICATION:
        default:
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Skipping overlay %s of type %s", id, e.get("type"));
            return null;
        }

        // Attributes and Rect, Asset and string or asset collection children are set first; the
        // loop below then handles children that setFields leaves alone, such as bindings, whose
        // items are neither strings nor assets.
        setFields(overlay, e, root);

        // The checks run in this order, so a child named bindings on a bindable overlay is never
        // passed to readContainerChild; every other child of a container goes there and unknown
        // names are ignored.
        for (Element child : e.children) {
            if (overlay instanceof BindableOverlay && child.name.equals("bindings")) {
                readBindings(child, root, ((BindableOverlay) overlay).bindings);
            } else if (overlay instanceof SlideshowOverlay && child.name.equals("portraitLayout")) {
                ((SlideshowOverlay) overlay).portraitLayout = readSlideshowLayout(child, root);
            } else if (overlay instanceof SlideshowOverlay && child.name.equals("landscapeLayout")) {
                ((SlideshowOverlay) overlay).landscapeLayout = readSlideshowLayout(child, root);
            } else if (overlay instanceof ContainerOverlay) {
                readContainerChild((ContainerOverlay) overlay, child, root);
            }
        }

        return overlay;
    }

    /**
     * A layout holds displayBounds and a buttons element with one button element per button
     * (targetId, defaultId, selectedId, stopEnabled and bounds).
     */
    private static SlideshowOverlay.Layout readSlideshowLayout(Element e, Uri root) throws Exception {
        // setFields reads the layout's attributes and Rect children such as displayBounds.
        final SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
        setFields(layout, e, root);
        // The button list is always new, so a layout without a buttons element has an empty list
        // rather than none.
        layout.buttons = new ArrayList<SlideshowOverlay.Button>();
        // Buttons of every buttons element are appended in document order.
        for (Element buttons : e.childrenNamed("buttons")) {
            for (Element item : buttons.children) {
                final SlideshowOverlay.Button button = new SlideshowOverlay.Button();
                setFields(button, item, root);
                layout.buttons.add(button);
            }
        }
        return layout;
    }

    /**
     * Children: overlays (in container coordinates), overlayEvents (one element per event: type,
     * handler, reverseDirection) and overlayStates (one element per state, with an id and a child
     * element with the id of each overlay it shows).
     */
    private static void readContainerChild(ContainerOverlay container, Element child, Uri root) throws Exception {
        // Child overlays are split by orientation exactly as top-level overlays are, recursing
        // through readOverlay for nested containers.
        if (child.name.equals("overlays")) {
            readOverlays(child, root, container.portraitChildren, container.landscapeChildren);
        } else if (child.name.equals("overlayEvents")) {
            for (Element item : child.children) {
                final OverlayEvent event = new OverlayEvent();
                setFields(event, item, root);
                container.overlayEvents.add(event);
            }
        } else if (child.name.equals("overlayStates")) {
            for (Element state : child.children) {
                // A LinkedHashSet keeps the overlay ids in document order and drops repeats.
                final Set<String> overlayIds = new LinkedHashSet<String>();
                for (Element member : state.children) {
                    overlayIds.add(member.get("id"));
                }
                // States are keyed by id; a repeated state id replaces the earlier set.
                container.overlayStates.put(state.get("id"), overlayIds);
            }
        }
    }

    /**
     * onEvent elements (type, target and one action element) and match elements.
     */
    private static void readBindings(Element bindings, Uri root, List<IOverlayBinding> result) throws Exception {
        for (Element e : bindings.children) {
            if (e.name.equals("onEvent")) {
                // The binding's type comes from the type attribute and is fixed in the
                // constructor; setFields then sets its other fields such as target.
                final OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(e.get("type")));
                setFields(binding, e, root);
                // Each child is read as an action and the last one that parses wins; an unknown
                // action returns null and leaves the earlier one in place.
                for (Element action : e.children) {
                    final BaseOverlayAction parsed = readAction(action, root);
                    if (parsed != null) {
                        binding.action = parsed;
                    }
                }
                result.add(binding);
            } else if (e.name.equals("match")) {
                // A match binding takes everything from its attributes and children through
                // setFields.
                final MatchOverlayBinding binding = new MatchOverlayBinding();
                setFields(binding, e, root);
                result.add(binding);
            }
        }
    }

    /**
     * The element name is the action: changeState, nextState, playSlideshow, start, stop, pause,
     * reset, sleep, setProperty, openLink, or group (type sequence|parallel) holding actions.
     */
    private static BaseOverlayAction readAction(Element e, Uri root) throws Exception {
        final BaseOverlayAction action;

        // Groups recurse, so groups may hold groups; children that are not known actions are
        // dropped, which can leave a group empty.
        if (e.name.equals("group")) {
            final OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(e.get("type")));
            group.actions = new ArrayList<>();
            for (Element child : e.children) {
                final BaseOverlayAction childAction = readAction(child, root);
                if (childAction != null) {
                    group.actions.add(childAction);
                }
            }
            action = group;
        } else if (e.name.equals("changeState")) {
            action = new ChangeStateOverlayAction();
        } else if (e.name.equals("nextState")) {
            action = new NextStateOverlayAction(true);
        } else if (e.name.equals("playSlideshow")) {
            action = new PlaySlideshowOverlayAction();
        } else if (e.name.equals("start")) {
            action = new StartOverlayAction();
        } else if (e.name.equals("stop")) {
            action = new StopOverlayAction();
        } else if (e.name.equals("pause")) {
            action = new PauseOverlayAction();
        } else if (e.name.equals("reset")) {
            action = new ResetOverlayAction();
        } else if (e.name.equals("sleep")) {
            action = new SleepOverlayAction();
        } else if (e.name.equals("setProperty")) {
            action = new SetPropertyOverlayAction();
        } else if (e.name.equals("openLink")) {
            // Built with no uri; setFields then sets uri from the attribute, left unresolved
            // because convert treats openLink uris as links.
            action = new OpenLinkAction(null, false, false);
        } else {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Skipping unknown overlay action %s", e.name);
            return null;
        }

        // Each action, groups included, gets its attributes applied after construction.
        setFields(action, e, root);
        return action;
    }

    /**
     * Sets the target's public fields from the element's attributes and from its Rect, Asset and
     * string or asset collection children.
     */
    private static void setFields(Object target, Element e, Uri root) throws Exception {
        // Attributes with no matching field are ignored; a null conversion leaves the field as it
        // was, while a value that cannot be parsed, such as a non-numeric int, throws and ends the
        // whole parse.
        for (Map.Entry<String, String> attribute : e.attributes.entrySet()) {
            final Field field = findField(target, attribute.getKey());
            if (field != null) {
                final Object value = convert(target, field, attribute.getValue(), root);
                if (value != null) {
                    field.set(target, value);
                }
            }
        }

        // Children are matched to fields by element name; those that match none are skipped here
        // but may be read by the caller.
        for (Element child : e.children) {
            final Field field = findField(target, child.name);
            if (field == null) {
                continue;
            }
            final Class<?> type = field.getType();
            if (type == Rect.class) {
                field.set(target, readRect(child));
            } else if (type == Asset.class) {
                field.set(target, createAsset(readOverlayAsset(child), root));
            } else if (type == Asset[].class) {
                // The target must already hold an array at least as long as the element's child
                // count; items are stored by position, the first child at index 0.
                final Asset[] assets = (Asset[]) field.get(target);
                for (int i = 0; i < child.children.size(); i++) {
                    assets[i] = createAsset(readOverlayAsset(child.children.get(i)), root);
                }
            } else if (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) {
                readItems(target, field, child, root);
            }
        }
    }

    /**
     * Fills a collection or map of strings or assets; collections of other types are read
     * elsewhere. A field that is null gets a new collection.
     */
    @SuppressWarnings("unchecked")
    private static void readItems(Object target, Field field, Element e, Uri root) throws Exception {
        // The last type argument is the item type, so List<String> gives String and Map<String,
        // Asset> gives Asset, the value rather than the key.
        final Type[] itemTypes = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
        final Type itemType = itemTypes[itemTypes.length - 1];
        if (itemType != String.class && itemType != Asset.class) {
            return;
        }

        final Class<?> type = field.getType();
        // An existing collection is appended to, not replaced, so items from repeated elements
        // accumulate.
        Object items = field.get(target);
        if (items == null) {
            // New collections keep document order: LinkedHashMap for maps, LinkedHashSet for sets,
            // ArrayList for anything else.
            if (Map.class.isAssignableFrom(type)) {
                items = new LinkedHashMap<String, Object>();
            } else if (Set.class.isAssignableFrom(type)) {
                items = new LinkedHashSet<Object>();
            } else {
                items = new ArrayList<Object>();
            }
            field.set(target, items);
        }

        for (Element item : e.children) {
            final Object value;
            final String key;
            // Asset items key by their id attribute; string items take the trimmed text and key by
            // the name attribute, so an item named a with text " x " becomes a to x. Lists ignore
            // the key.
            if (itemType == Asset.class) {
                final OverlayAsset overlayAsset = readOverlayAsset(item);
                value = createAsset(overlayAsset, root);
                key = overlayAsset.id;
            } else {
                value = item.text.toString().trim();
                key = item.get("name");
            }
            // In a map a repeated key replaces the earlier value.
            if (items instanceof Map) {
                ((Map<String, Object>) items).put(key, value);
            } else {
                ((Collection<Object>) items).add(value);
            }
        }
    }

    private static Field findField(Object target, String name) {
        try {
            final Field field = target.getClass().getField(name);
            // getField finds only public fields, inherited ones included; static fields are
            // refused so no element or attribute can set class-wide state.
            return Modifier.isStatic(field.getModifiers()) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * The attribute value as the field's type, or null for a type that attributes do not set.
     */
    private static Object convert(Object target, Field field, String value, Uri root) throws Exception {
        final Class<?> type = field.getType();

        if (type == String.class) {
            return value;
        } else if (type == boolean.class || type == Boolean.class) {
            return BaseXmlParser.convertToBoolean(value);
        } else if (type == int.class || type == Integer.class) {
            // A leading # reads a colour through Color.parseColor, so "#FF000000" becomes
            // 0xFF000000, the int -16777216; other values must be plain decimal integers.
            return value.startsWith("#") ? Color.parseColor(value) : Integer.valueOf(value);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(value);
        } else if (type == Date.class) {
            return BaseXmlParser.parseDateString(value);
        } else if (type == Version.class) {
            return Version.fromString(value);
        } else if (type == TargetDimension.class) {
            return TargetDimension.fromString(value);
        } else if (type == PointF.class) {
            // "10, 20.5" splits at the comma and trims each part, giving the point (10.0, 20.5); a
            // value without a comma throws.
            final String[] xy = value.split(",");
            return new PointF(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
        } else if (type == Uri.class) {
            // Link uris without a scheme are resolved when the link is opened, against the folio.
            final boolean isLink = field.getName().equals("uri") && (target instanceof HyperlinkOverlay || target instanceof OpenLinkAction);
            // Only the uri field of a hyperlink overlay or openLink action stays as written; every
            // other uri goes through resolveUri.
            return isLink ? Uri.parse(value) : resolveUri(root, value);
        } else if (type.isEnum()) {
            // The first static one-argument method named fromString is called reflectively; an
            // enum without one yields null and its field is left unset.
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals("fromString") && Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 1) {
                    return method.invoke(null, value);
                }
            }
        }

        // Rect, Asset, collections and other types get null here, so attributes of those names are
        // ignored and only child elements can set them.
        return null;
    }

    /**
     * A uri with a scheme is kept; a relative one (with an optional #fragment, the PDF page) is
     * appended to the root folder's uri.
     */
    private static Uri resolveUri(Uri root, String value) {
        final Uri uri = Uri.parse(value);
        // A value with a scheme is absolute and kept unchanged.
        if (uri.getScheme() != null) {
            return uri;
        }
        // The encoded path and fragment are copied as they are, so nothing is encoded twice: root
        // .../article with images/a.png#3 gives .../article/images/a.png#3.
        return root.buildUpon().appendEncodedPath(uri.getEncodedPath()).encodedFragment(uri.getEncodedFragment()).build();
    }

    private static Rect readRect(Element e) {
        // Width and height become right and bottom: x 10, y 20, width 100, height 50 give Rect(10,
        // 20, 110, 70).
        final int x = BaseXmlParser.convertToInt(e.get("x"));
        final int y = BaseXmlParser.convertToInt(e.get("y"));
        return new Rect(x, y, x + BaseXmlParser.convertToInt(e.get("width")), y + BaseXmlParser.convertToInt(e.get("height")));
    }

    /**
     * Null when the element gives neither width nor height.
     */
    private static Dimension readSize(Element e) {
        // Only when both are absent is null returned; with either one present a Dimension is built
        // from both.
        if (e.get("width") == null && e.get("height") == null) {
            return null;
        }
        return new Dimension(BaseXmlParser.convertToInt(e.get("width")), BaseXmlParser.convertToInt(e.get("height")));
    }

    /**
     * The tag is the element's name; the type stays raster unless given.
     */
    private static OverlayAsset readOverlayAsset(Element e) {
        final OverlayAsset asset = new OverlayAsset();
        asset.id = e.get("id");
        // The tag records which element the asset came from, for example content, thumbnail or
        // scrubber.
        asset.tag = e.name;
        asset.source = e.get("source");
        asset.size = readSize(e);
        if (e.get("type") != null) {
            asset.type = AssetType.fromString(e.get("type"));
        }
        return asset;
    }

    /**
     * A PDF page is the 1-based #fragment of the source, page 1 without one.
     */
    private static Asset createAsset(OverlayAsset overlayAsset, Uri root) {
        // The source is resolved against the root first, so a relative PDF source keeps its
        // #fragment after resolution.
        final Uri uri = resolveUri(root, overlayAsset.source);
        switch (overlayAsset.type) {
        case PDF:
            final String fragment = uri.getFragment();
            // "doc.pdf#4" gives page 4; a fragment that is not a decimal number throws
            // NumberFormatException.
            return new PdfAsset(uri, (fragment != null ? Integer.parseInt(fragment, 10) : 1), overlayAsset.size);
        case HTML:
            return new HtmlAsset(uri, overlayAsset.size);
        default:
            // Raster and any other type become a RasterAsset.
            return new RasterAsset(uri, overlayAsset.size);
        }
    }

    private static Element readDocument(InputStream in, String rootName) throws Exception {
        final TreeBuilder builder = new TreeBuilder();
        // The whole stream is parsed before the root name is checked.
        SAXParserFactory.newInstance().newSAXParser().parse(in, builder);
        if (!builder.root.name.equals(rootName)) {
            throw new FolioReaderException("Expected <" + rootName + "> but found <" + builder.root.name + ">");
        }
        return builder.root;
    }

    /**
     * One element of the document: name, attributes, child elements and text.
     */
    private static final class Element {
        final String name;
        /**
         * A LinkedHashMap keeps attributes in document order, which is the order setFields applies
         * them.
         */
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        final List<Element> children = new ArrayList<Element>();
        /**
         * Text is accumulated because SAX may deliver one run of text in several characters calls.
         */
        final StringBuilder text = new StringBuilder();

        Element(String name) {
            this.name = name;
        }

        String get(String attributeName) {
            return attributes.get(attributeName);
        }

        /**
         * Returns a new list each call, empty when no child has that name.
         */
        List<Element> childrenNamed(String childName) {
            final List<Element> result = new ArrayList<Element>();
            for (Element child : children) {
                if (child.name.equals(childName)) {
                    result.add(child);
                }
            }
            return result;
        }
    }

    private static final class TreeBuilder extends DefaultHandler {
        /**
         * Stack of the elements still open; the last is the innermost, which receives new children
         * and text.
         */
        private final LinkedList<Element> _open = new LinkedList<Element>();
        Element root;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // The element is named by its qName, the name as written in the document.
            final Element element = new Element(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                element.attributes.put(attributes.getQName(i), attributes.getValue(i));
            }
            // The first element opened becomes the root; every later one is attached to the
            // innermost open element.
            if (_open.isEmpty()) {
                root = element;
            } else {
                _open.getLast().children.add(element);
            }
            _open.addLast(element);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // SAX reports ends in nesting order, so removing the last open element always closes
            // the matching one.
            _open.removeLast();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text goes only to the innermost open element, so a parent's text excludes its
            // children's, but whitespace between children is kept, which is why readItems trims.
            _open.getLast().text.append(ch, start, length);
        }
    }
}
