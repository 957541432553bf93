// Shared by the registration (step1_LANG.html) and confirmation (step2_LANG.html) pages.
// The app calls getValue() once a page has loaded; the submit button pushes the values again,
// then the page's action. Every field is pushed, empty ones too.
function push(name, value) {
  if (window.AlroTro) window.AlroTro.receiveValueFromJs(name, value);
}

function getValue() {
  var elements = document.forms[0].elements, ids = {};
  for (var i = 0; i < elements.length; i++) {
    var e = elements[i];
    if (!e.name) continue;
    if (e.className == 'ids') {
      // a group of checkboxes: the checked ids joined by commas
      ids[e.name] = ids[e.name] || [];
      if (e.checked) ids[e.name].push(e.value);
    } else if (e.type == 'checkbox') {
      push(e.name, e.checked ? '1' : '0');
    } else {
      push(e.name, e.value);
      if (e.name == 'countryid') push('country', e.selectedIndex > 0 ? e.options[e.selectedIndex].text : '');
    }
  }
  for (var name in ids) push(name, ids[name].join(','));
}

function submitForm(action) {
  getValue();
  push('action', action);
  return false;
}
