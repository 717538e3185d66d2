// Injected once the page has loaded. Defines window._adobedps.canScrollInside(element, dx, dy): walks
// from the touched element up through its ancestors and tells whether one of them scrolls its own
// content and can still move the way the finger goes (dx, dy: movement since touchstart), so the
// page keeps the touch instead of the viewer turning it into a page swipe.
(function () {
    var dps = window._adobedps = window._adobedps || {};

    function scrolls(style) {
        return style === 'auto' || style === 'scroll';
    }

    dps.canScrollInside = function (element, dx, dy) {
        var horizontal = Math.abs(dx) > Math.abs(dy);
        for (var el = element; el && el.nodeType === 1 && el !== document.body && el !== document.documentElement; el = el.parentNode) {
            var style = window.getComputedStyle(el);
            if (horizontal) {
                if (scrolls(style.overflowX) && el.scrollWidth > el.clientWidth) {
                    // A finger moving right shows content further left.
                    if ((dx > 0 && el.scrollLeft > 0) || (dx < 0 && el.scrollLeft + el.clientWidth < el.scrollWidth)) {
                        return true;
                    }
                }
            } else if (scrolls(style.overflowY) && el.scrollHeight > el.clientHeight) {
                if ((dy > 0 && el.scrollTop > 0) || (dy < 0 && el.scrollTop + el.clientHeight < el.scrollHeight)) {
                    return true;
                }
            }
        }
        return false;
    };
})();
