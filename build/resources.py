#!/usr/bin/env python3
"""Android resource step of the Maven build (generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
target/classes, their res/ (with the aapt2-only forms rewritten for aapt v1) to target/aar-res.
Then runs Debian's aapt over the app and every library: a first pass lists what exists, public.xml
pins each resource that the committed R.java names to its id there, and the second pass writes
the libraries' R classes and target/resources.ap_. The app's R stays the committed R.java.
Usage: python3 build/resources.py <framework-res.apk>
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
TARGET = 'target'
AARS, LIBRES = f'{TARGET}/aars', f'{TARGET}/aar-res'
GEN, PUBLIC = f'{TARGET}/generated-sources/r', f'{TARGET}/public-res'
APP_PACKAGE = 'com.zentara.protesters'
APP_R = 'src/main/java/com/zentara/protesters/R.java'


def unpack():
    shutil.rmtree(LIBRES, ignore_errors=True)
    packages, res_dirs = [], []
    for aar in sorted(os.listdir(AARS)):
        if not aar.endswith('.aar'):
            continue
        name = aar[:-4]
        with zipfile.ZipFile(os.path.join(AARS, aar)) as z:
            manifest = z.read('AndroidManifest.xml').decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            if 'classes.jar' in z.namelist():
                jar = os.path.join(TARGET, 'aar-jars', name + '.jar')
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, 'wb') as f:
                    f.write(z.read('classes.jar'))
                with zipfile.ZipFile(jar) as classes:
                    classes.extractall(f'{TARGET}/classes', [n for n in classes.namelist() if n.endswith('.class')])
            res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
            if res:
                out = os.path.join(LIBRES, name)
                z.extractall(out, res)
                res_dirs.append(os.path.join(out, 'res'))
    for res in res_dirs:
        for folder in os.listdir(res):
            if not folder.startswith('values'):
                continue
            for xml in os.listdir(os.path.join(res, folder)):
                path = os.path.join(res, folder, xml)
                text = open(path, encoding='utf-8').read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                if fixed != text:
                    open(path, 'w', encoding='utf-8').write(fixed)
    return sorted(set(packages) - {APP_PACKAGE}), res_dirs


def aapt(res_dirs, packages, *extra):
    args = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
            '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-J', GEN,
            '--extra-packages', ':'.join(packages), '-F', f'{TARGET}/resources.ap_']
    if os.path.isdir('src/main/assets'):
        args += ['-A', 'src/main/assets']
    for res in res_dirs:
        args += ['-S', res]
    subprocess.run(args + list(extra), check=True)


def pins(symbols):
    """public.xml entries for the R.java resources that this build ships (R.anim can't keep its type id)."""
    existing = set()
    for line in open(symbols):
        parts = line.split()
        if len(parts) >= 3:
            existing.add((parts[1], parts[2]))
    entries, kind = [], None
    for line in open(APP_R):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static int (\w+) = (\d+);', line)
        if m and kind != 'anim' and (kind, m.group(1)) in existing:
            name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
            if kind == 'id':  # ids made by @+id in layouts are not yet defined where public.xml is read
                entries.append(f'    <item type="id" name="{name}"/>')
            entries.append(f'    <public type="{kind}" name="{name}" id="0x{int(m.group(2)):08x}"/>')
    return '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(entries) + '\n</resources>\n'


def main():
    packages, lib_res = unpack()
    shutil.rmtree(GEN, ignore_errors=True)
    shutil.rmtree(PUBLIC, ignore_errors=True)
    os.makedirs(GEN)
    symbols = f'{TARGET}/symbols'
    os.makedirs(symbols, exist_ok=True)
    aapt(['src/main/res'] + lib_res, packages, '--output-text-symbols', symbols)
    os.makedirs(f'{PUBLIC}/values')
    with open(f'{PUBLIC}/values/public.xml', 'w') as f:
        f.write(pins(f'{symbols}/R.txt'))
    shutil.rmtree(GEN)
    os.makedirs(GEN)
    aapt([PUBLIC, 'src/main/res'] + lib_res, packages)
    os.remove(os.path.join(GEN, *APP_PACKAGE.split('.'), 'R.java'))


if __name__ == '__main__':
    main()
