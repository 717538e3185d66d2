// Injected once the page has loaded. The viewer opens new windows: window.open, links with
// target="_blank", and navto:/goto: links (which move the reader) all go to
// _adobedps_native_overlay.openInNewWindow(url).
(function () {
    var dps = window._adobedps = window._adobedps || {};
    if (dps.newWindows) {
        return;
    }
    dps.newWindows = true;

    window.open = function (url) {
        if (url) {
            var link = document.createElement('a');
            link.href = url;
            _adobedps_native_overlay.openInNewWindow(link.href);
        }
        return null;
    };

    document.addEventListener('click', function (event) {
        if (event.defaultPrevented) {
            return;
        }
        var el = event.target;
        while (el && !(el.tagName === 'A' && el.getAttribute('href'))) {
            el = el.parentNode;
        }
        if (!el) {
            return;
        }
        var scheme = el.href.split(':')[0].toLowerCase();
        if (scheme === 'navto' || scheme === 'goto' || el.target === '_blank') {
            event.preventDefault();
            _adobedps_native_overlay.openInNewWindow(el.href);
        }
    }, false);
})();
