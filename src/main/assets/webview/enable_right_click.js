javascript:(function() {
    // lets the user select and copy text on pages that block the context menu or selection
    var blocked = ['oncontextmenu', 'onselectstart', 'ondragstart', 'onmousedown'];
    var nodes = [document, document.body].concat(Array.prototype.slice.call(document.querySelectorAll('*')));
    nodes.forEach(function(node) {
        if (node) {
            blocked.forEach(function(name) { node[name] = null; });
        }
    });
    var style = document.createElement('style');
    style.textContent = '* { -webkit-user-select: text !important; user-select: text !important; }';
    (document.head || document.documentElement).appendChild(style);
})();
