// Injected once the page has loaded. Reports every touch to the viewer through
// _adobedps_native_overlay.jsEvent(type, screenX, screenY, deltaX, deltaY, consumed): the position
// on screen, the movement since touchstart, and whether the page used the touch (it cancelled the
// event, or an element inside the page can scroll that way). The viewer pages the folio with the
// touches the page did not use. VALUE_FROM_JAVA__IS_API_15 is replaced by the viewer; on that
// release the viewer is also asked whether the web view itself can scroll.
(function () {
    var isApi15 = VALUE_FROM_JAVA__IS_API_15;
    var dps = window._adobedps = window._adobedps || {};
    var start = { x: 0, y: 0 };

    dps.onTouch = function (event) {
        var touch = event.changedTouches && event.changedTouches[0];
        if (!touch) {
            return;
        }
        var x = Math.round(touch.screenX);
        var y = Math.round(touch.screenY);
        if (event.type === 'touchstart') {
            start.x = x;
            start.y = y;
        }
        var dx = x - start.x;
        var dy = y - start.y;
        var target = event.target;
        // Reported after the page's own handlers have run, so a cancel by any of them is seen.
        setTimeout(function () {
            var consumed = event.defaultPrevented;
            if (!consumed && event.type === 'touchmove') {
                consumed = !!(dps.canScrollInside && dps.canScrollInside(target, dx, dy));
                if (!consumed && isApi15) {
                    consumed = _adobedps_native_overlay.api15CanScroll(x, y, dx, dy);
                }
            }
            _adobedps_native_overlay.jsEvent(event.type, x, y, dx, dy, consumed);
        }, 0);
    };

    // The early script did not run in this document (it can miss a page), so capture here.
    if (!dps.capturing) {
        dps.capturing = true;
        ['touchstart', 'touchmove', 'touchend', 'touchcancel', 'touchleave'].forEach(function (type) {
            window.addEventListener(type, dps.onTouch, true);
        });
    }
})();
