// Injected when a page starts loading, before the page's own scripts. Listeners registered on the
// window in the capture phase run in registration order, so registering here first means no page
// handler can hide a touch from the viewer. Each touch is handed to window._adobedps.onTouch, which
// adobe_event_bridge.js defines once the page has loaded.
(function () {
    var dps = window._adobedps = window._adobedps || {};
    if (dps.capturing) {
        return;
    }
    dps.capturing = true;
    ['touchstart', 'touchmove', 'touchend', 'touchcancel', 'touchleave'].forEach(function (type) {
        window.addEventListener(type, function (event) {
            if (dps.onTouch) {
                dps.onTouch(event);
            }
        }, true);
    });
})();
