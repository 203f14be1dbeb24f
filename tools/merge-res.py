#!/usr/bin/env python3
"""Merges several Android res folders into one that Debian's aapt links in a single -S.

Usage: merge-res.py OUT RES...  (the app's res first, then the libraries' in Maven's order)
The first folder that has a resource owns it in every configuration; the first attr definition
wins and stands at top level; the attrs of all copies of one declare-styleable are united;
<id name=..> becomes <item type="id" name=..>.
"""
import os
import shutil
import sys
import xml.etree.ElementTree as ET

ANDROID = 'http://schemas.android.com/apk/res/android'
for prefix, uri in (('android', ANDROID), ('tools', 'http://schemas.android.com/tools'),
                    ('xliff', 'urn:oasis:names:tc:xliff:document:1.2'),
                    ('app', 'http://schemas.android.com/apk/res-auto')):
    ET.register_namespace(prefix, uri)

DROPPED = {'public', 'public-group', 'eat-comment', 'skip', 'overlayable', 'java-symbol'}
ARRAYS = {'string-array', 'integer-array', 'array'}


def value_key(element):
    tag = element.tag
    if tag == 'item':
        tag = element.get('type')
    elif tag in ARRAYS:
        tag = 'array'
    return tag, element.get('name')


def has_definition(attr):
    return attr.get('format') is not None or len(attr) > 0


def main(out, sources):
    owner = {}
    values = {}          # folder -> list of elements
    attrs = {}           # name -> element
    styleables = {}      # name -> ordered attr names
    shutil.rmtree(out, ignore_errors=True)
    for index, res in enumerate(sources):
        folders = sorted(os.listdir(res)) if os.path.isdir(res) else []
        for folder in folders:
            for name in sorted(os.listdir(os.path.join(res, folder))):
                path = os.path.join(res, folder, name)
                if folder.split('-')[0] != 'values':
                    # The first source that has a resource owns it in every configuration.
                    if owner.setdefault((folder.split('-')[0], name.split('.')[0]), index) == index:
                        os.makedirs(os.path.join(out, folder), exist_ok=True)
                        shutil.copy(path, os.path.join(out, folder, name))
                    continue
                for element in ET.parse(path).getroot():
                    if element.tag in DROPPED:
                        continue
                    if element.tag == 'attr':
                        take_attr(attrs, element)
                    elif element.tag == 'declare-styleable':
                        names = styleables.setdefault(element.get('name'), [])
                        for attr in element.findall('attr'):
                            if not attr.get('name').startswith('android:'):
                                take_attr(attrs, attr)
                            if attr.get('name') not in names:
                                names.append(attr.get('name'))
                    else:
                        if element.tag == 'id':
                            element = ET.Element('item', {'type': 'id', 'name': element.get('name')})
                            key = ('id', element.get('name'))
                        else:
                            key = value_key(element)
                        if owner.setdefault(key, index) == index:
                            values.setdefault(folder, []).append(element)
    for folder, elements in values.items():
        write(os.path.join(out, folder, 'values.xml'), elements)
    merged = list(attrs.values())
    for name, attr_names in styleables.items():
        styleable = ET.Element('declare-styleable', {'name': name})
        for attr_name in attr_names:
            ET.SubElement(styleable, 'attr', {'name': attr_name})
        merged.append(styleable)
    write(os.path.join(out, 'values', 'attrs.xml'), merged)


def take_attr(attrs, attr):
    name = attr.get('name')
    if name not in attrs or (has_definition(attr) and not has_definition(attrs[name])):
        attrs[name] = attr


def write(path, elements):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    root = ET.Element('resources')
    root.extend(elements)
    ET.ElementTree(root).write(path, encoding='utf-8', xml_declaration=True)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2:])
